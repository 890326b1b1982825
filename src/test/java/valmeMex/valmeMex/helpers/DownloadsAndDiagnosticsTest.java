/*
 * Robolectric tests for FileDownloader against a local MockWebServer and a temporary folder, plus
 * one for the diagnostics e-mail that DiagnosticsHelper starts from MainActivity. Single downloads
 * are checked for their saved bytes, MIME type, size, path and session cookie, and for failure on
 * an error status or with no server. Batches are checked for one progress report per file and one
 * final report, and for a cancel that keeps queued requests from being sent. The server is shut
 * down after every test, even one that already shut it down itself.
 */
package valmeMex.valmeMex.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.generic.Status;
import valmeMex.valmeMex.helpers.FileDownloader.DownloadRequest;
import valmeMex.valmeMex.helpers.FileDownloader.MultipleFileDownloadResult;
import valmeMex.valmeMex.helpers.FileDownloader.SingleFileDownloadResult;

@RunWith(RobolectricTestRunner.class)
public class DownloadsAndDiagnosticsTest {
    /**
     * JUnit deletes the folder and its files after each test.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    @Test
    public void downloadSavesTheFileWithItsResult() throws Exception {
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/pdf").setBody("%PDF-1"));
        String path = new File(folder.getRoot(), "a.pdf").getPath();
        CompletableFuture<SingleFileDownloadResult> finished = new CompletableFuture<>();
        // The callback completes the future, so the test thread can wait for it with a ten-second
        // timeout instead of polling.
        FileDownloader.download(server.url("/a.pdf").toString(), path, "session", finished::complete);

        SingleFileDownloadResult result = finished.get(10, TimeUnit.SECONDS);
        assertEquals(Status.Success, result.getStatus());
        assertEquals("application/pdf", result.getMimeType());
        // The body "%PDF-1" is six bytes, and the reported size matches what was written.
        assertEquals(6, result.getSize());
        assertEquals(path, result.getFileName());
        assertEquals("%PDF-1", Files.readString(new File(path).toPath()));
        // The session argument is sent as a cookie under the .JEENEEATH name.
        assertEquals(".JEENEEATH=session", server.takeRequest().getHeader("Cookie"));
    }

    @Test
    public void errorStatusOrNoServerFails() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        String path = new File(folder.getRoot(), "b").getPath();
        // A 404 response and, after shutdown, a refused connection both come back as Failure
        // instead of throwing.
        assertEquals(Status.Failure, FileDownloader.downloadSync(server.url("/b").toString(), path, null).getStatus());
        server.shutdown();
        assertEquals(Status.Failure, FileDownloader.downloadSync(server.url("/b").toString(), path, null).getStatus());
    }

    /**
     * Maps each server path to a file in the temporary folder named by the path without its
     * leading slash, e.g. "/slow" to <root>/slow.
     */
    private List<DownloadRequest> requests(String... paths) {
        List<DownloadRequest> requests = new ArrayList<>();
        for (String path : paths) {
            requests.add(new DownloadRequest(server.url(path).toString(), new File(folder.getRoot(), path.substring(1)).getPath()));
        }
        return requests;
    }

    @Test
    public void batchFinishesOnceWithEveryResult() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // /slow delays its body by 500 ms, /fail answers 500 and any other path gets
                // "fast", so exactly one of the three downloads fails.
                return request.getPath().equals("/slow") ? new MockResponse().setBody("slow").setBodyDelay(500, TimeUnit.MILLISECONDS)
                        : request.getPath().equals("/fail") ? new MockResponse().setResponseCode(500) : new MockResponse().setBody("fast");
            }
        });
        List<SingleFileDownloadResult> progress = Collections.synchronizedList(new ArrayList<>());
        List<MultipleFileDownloadResult> finished = Collections.synchronizedList(new ArrayList<>());
        FileDownloader.downloadMultipleFiles(requests("/slow", "/fail", "/fast"), null, progress::add, finished::add);

        long end = System.currentTimeMillis() + 10000;
        // Waits up to ten seconds for the final report; the extra 200 ms gives any further report
        // time to arrive before the count of one is asserted.
        while (finished.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        assertEquals(1, finished.size());
        assertEquals(3, finished.get(0).getSingleFileDownloadResults().size());
        assertEquals(3, progress.size());
        // Counts failures among the final results; only /fail should fail.
        int failures = 0;
        for (SingleFileDownloadResult result : finished.get(0).getSingleFileDownloadResults()) {
            failures += result.getStatus() == Status.Failure ? 1 : 0;
        }
        assertEquals(1, failures);
    }

    @Test
    public void cancelledBatchTakesNoMoreRequests() throws Exception {
        // Each of the six responses delays its body by a second, so the first five are still in
        // flight when the cancel comes.
        for (int i = 0; i < 6; i++) {
            server.enqueue(new MockResponse().setBody("x").setBodyDelay(1, TimeUnit.SECONDS));
        }
        List<SingleFileDownloadResult> progress = Collections.synchronizedList(new ArrayList<>());
        List<MultipleFileDownloadResult> finished = Collections.synchronizedList(new ArrayList<>());
        FileDownloader.MultipleFileDownloadCancellation cancellation = FileDownloader.downloadMultipleFiles(
                requests("/1", "/2", "/3", "/4", "/5", "/6"), null, progress::add, finished::add);

        // Five downloads run at once: the sixth request waits, and the cancel comes before it.
        long end = System.currentTimeMillis() + 10000;
        while (server.getRequestCount() < 5 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Cancelling after the fifth request arrives must keep the sixth from being sent; the five
        // running downloads still report progress, but no final report follows.
        cancellation.cancel();
        while (progress.size() < 5 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Waits past the point where a sixth request would have been made before counting.
        Thread.sleep(500);
        assertEquals(5, server.getRequestCount());
        assertEquals(5, progress.size());
        assertEquals(0, finished.size());
    }

    @Test
    public void diagnosticsMailCarriesTheInfoAndTheReadOnlyLogFile() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Logger.logDebug("a line for the diagnostics mail");
        // Starts a chooser around a text/plain send intent whose text has four lines, ending with
        // the notification token, and whose stream is the log file as a content URI.
        DiagnosticsHelper.sendEmailWithLogsAndDiagnosticInfo(activity);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        String[] lines = send.getStringExtra(Intent.EXTRA_TEXT).split("\n");
        assertEquals(4, lines.length);
        assertEquals("Device name: robolectric", lines[0]);
        assertEquals("Android version: 15", lines[1]);
        assertTrue(lines[3], lines[3].startsWith("Device notification token: "));

        Uri log = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(ContentResolver.SCHEME_CONTENT, log.getScheme());
        // Reading the URI through the content resolver must show the line logged above.
        try (InputStream in = activity.getContentResolver().openInputStream(log)) {
            assertTrue(IOUtils.toString(in, StandardCharsets.UTF_8).contains("a line for the diagnostics mail"));
        }
        // Opening the same URI for writing must throw, since the log is shared read-only.
        assertThrows(IOException.class, () -> {
            try (OutputStream out = activity.getContentResolver().openOutputStream(log)) {
                out.write(1);
            }
        });
    }
}

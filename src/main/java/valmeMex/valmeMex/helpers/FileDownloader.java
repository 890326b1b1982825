package valmeMex.valmeMex.helpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;

import valmeMex.valmeMex.generic.Status;

// This class supports downloading one or more files from a remote url to a local file.
// Its "download" method takes in a URL and listener. When the download finishes, the listener is called with a result
// holding the status, content-type string and the downloaded file path. If any error occurred, the result has a failure status.
public class FileDownloader {
    private static final int DEFAULT_TIMEOUT_MILLISECONDS = 5000;
    private static final int STATIC_DOWNLOAD_RETRIES = 3;
    /**
     * One shared client for all downloads; connect and read each time out after 5000 ms.
     */
    private static final OkHttpClient client = newOkHttpClient();

    private static final String ContentTypeHeaderName = "Content-Type";

    private FileDownloader() {}

    // The request results in this callback.
    public interface SingleDownloadFinishedListener {
        void onFinished(SingleFileDownloadResult result);
    }

    // The result of a single download request.
    public static class SingleFileDownloadResult  {
        private Status status;
        private String mimeType;
        private String url;
        private String fileName;
        private long size;

        public SingleFileDownloadResult(Status status, String mimeType, String url, String fileName, long size) {
            this.status = status;
            this.mimeType = mimeType;
            this.url = url;
            this.fileName = fileName;
            this.size = size;
        }

        public static SingleFileDownloadResult newFailureResult(String url) {
            return new SingleFileDownloadResult(Status.Failure, null, url, null, 0L);
        }

        public Status getStatus() {
            return status;
        }

        public String getMimeType() {
            return mimeType;
        }

        public long getSize() {
            return size;
        }

        public String getUrl() {
            return url;
        }

        public String getFileName() {
            return fileName;
        }
    }

    /**
     * Runs on a new thread, so the listener is called off the caller's thread.
     */
    public static void download(final String url, final String path, final String authCookie, final SingleDownloadFinishedListener finishedListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                finishedListener.onFinished(downloadSync(url, path, authCookie));
            }
        }).start();
    }

    /**
     * Makes up to 3 attempts, but only exceptions are retried; an HTTP error response is returned
     * at once, and the caller must close it.
     */
    public static Response downloadFileSync(final String url, final String authCookie) throws Exception {
        Request.Builder requestBuilder = new Request.Builder().url(url);
        if (authCookie != null) {
            requestBuilder.addHeader("Cookie", ".JEENEEATH=" + authCookie);
        }
        Request req = requestBuilder.build();
        // With 3 retries the log reports 3, 2, then 1 tries left, counting the attempt that just
        // failed.
        for (int i = 0; i < STATIC_DOWNLOAD_RETRIES; i++) {
            try {
                // This call will automatically follow redirects and redirect to https if needed.
                return client.newCall(req).execute();
            } catch (Exception e) {
                Logger.logDebug("failed to download url " + url + ", retrying (" + (STATIC_DOWNLOAD_RETRIES - i) + " tries left)");
            }
        }
        // Thrown as a plain Exception, so downloadSync handles it in its second catch.
        throw new Exception("ran out of retries downloading from url: " + url);
    }

    public static SingleFileDownloadResult downloadSync(final String url, final String path, final String authCookie) {
        Response response;
        try {
            response = downloadFileSync(url, authCookie);
        } catch (IOException e) {
            Logger.logDebugException("failed to download file from url due to exception: " + url, e);
            return SingleFileDownloadResult.newFailureResult(url);
        }  catch (Exception e) {
            Logger.logDebug("failed to download file from url: " + url);
            return SingleFileDownloadResult.newFailureResult(url);
        }

        // The response must be closed on every path so its connection is released.
        if (!response.isSuccessful()) {
            Logger.logDebug("failed to download file from url: " + url + "  response is null or failed");
            response.close();
            return SingleFileDownloadResult.newFailureResult(url);
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            IOUtils.copy(response.body().byteStream(), fos);
            // Size comes from the Content-Length header and is -1 when the server does not send
            // it; content type defaults to "unknown".
            return new SingleFileDownloadResult(Status.Success, response.header(ContentTypeHeaderName, "unknown"), url, path, response.body().contentLength());
        } catch (IOException e) {
            Logger.logDebugException("failed to write pdf to output file", e);
            return SingleFileDownloadResult.newFailureResult(url);
        } finally {
            // cleanup on any outcome
            response.close();
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Logger.logDebug("failed to close the output stream of a cached file: " + path);
                }
            }
        }
    }

    // Object representing a download request.
    public static class DownloadRequest  {
        private String url;
        private String pathToStoreFile;

        public DownloadRequest(String url, String pathToStoreFile) {
            this.url = url;
            this.pathToStoreFile = pathToStoreFile;
        }

        public String getUrl() {
            return url;
        }

        public String getPathToStoreFile() {
            return pathToStoreFile;
        }
    }

    // Object representing a download cancellation.
    public static class MultipleFileDownloadCancellation {
        private boolean isCancelled = false;
        private final Object locker = new Object();

        public void cancel() {
            synchronized (locker) {
                if (this.isCancelled) {
                    throw new IllegalStateException("already cancelled");
                }
                this.isCancelled = true;
            }
        }
    }

    // This callback is called upon every successful or failed download.
    public interface MultipleFileDownloadProgressListener {
        void onProgress(SingleFileDownloadResult result);
    }

    // Callback to be called when the download is finished (either success of failure - check result of each download)
    public interface MultipleFileDownloadFinishedListener {
        void onFinished(MultipleFileDownloadResult result);
    }


    // Object representing the overall result of the download.
    public static class MultipleFileDownloadResult {
        private ArrayList<SingleFileDownloadResult> singleFileDownloadResults;


        public MultipleFileDownloadResult(ArrayList<SingleFileDownloadResult> singleFileDownloadResults) {
            this.singleFileDownloadResults = singleFileDownloadResults;
        }

        public ArrayList<SingleFileDownloadResult> getSingleFileDownloadResults() {
            return singleFileDownloadResults;
        }
    }

    private static final int DOWNLOADER_THREAD_COUNT = 5;
    private static final int KEEP_ALIVE_TIME = 1;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    private static LinkedBlockingQueue<Runnable> downloadQueue = new LinkedBlockingQueue<>();
    /**
     * Core and max are both 5 on an unbounded queue, so at most five downloads run at once and the
     * rest wait.
     */
    private static ThreadPoolExecutor downloadThreadPool = new ThreadPoolExecutor(DOWNLOADER_THREAD_COUNT, DOWNLOADER_THREAD_COUNT, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, downloadQueue);

    // Call this method to download a list of files from their sources to the corresponding destination paths.
    // The caller must provide a progress listener to receive a call for each single download file requests.
    // The caller must provide a finished listener to receive a call once ALL download requests are processed.
    public static MultipleFileDownloadCancellation downloadMultipleFiles(final Collection<DownloadRequest> downloadList, final String authCookie, final MultipleFileDownloadProgressListener progressListener, final MultipleFileDownloadFinishedListener finishedListener) {
        final MultipleFileDownloadCancellation cancellation = new MultipleFileDownloadCancellation();

        // Guarded by collectionLocker along with the iterator, since pool threads add to it
        // concurrently.
        final ArrayList<SingleFileDownloadResult> results =  new ArrayList<>();

        final Iterator<DownloadRequest> iterator = downloadList.iterator();

        final Object collectionLocker = new Object();

        // Queues one task per request; each task takes whichever request comes next from the
        // shared iterator, so task and request are not tied together.
        int count = downloadList.size();
        for (int i = 0;  i < count; i++) {
            downloadThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // A cancelled task returns before taking its request, so the iterator is never
                    // drained and finishedListener is never called after a cancel.
                    synchronized (cancellation.locker) {
                        if (cancellation.isCancelled) {
                            Logger.logDebug("offline caching cancelled");
                            return;
                        }
                    }
                    DownloadRequest request;
                    synchronized (collectionLocker) {
                        // Taken under the lock because iterator.next is not thread safe; exactly
                        // count tasks consume exactly count elements.
                        request = iterator.next();
                    }
                    SingleFileDownloadResult result = downloadSync(request.getUrl(), request.getPathToStoreFile(), authCookie);
                    // Called on pool threads, possibly several at once, without holding any lock.
                    progressListener.onProgress(result);
                    boolean allFinished = false;
                    synchronized (collectionLocker) {
                        results.add(result);
                        // Only the task that adds the last of the count results sees them all in,
                        // so the finish is reported once, with every result.
                        allFinished = results.size() == count;
                    }
                    // An empty list queues no tasks, so the finished listener is never called.
                    if (allFinished) {
                        finishedListener.onFinished(new MultipleFileDownloadResult(results));
                    }
                }
            });
        }
        return cancellation;
    }

    private static OkHttpClient newOkHttpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(DEFAULT_TIMEOUT_MILLISECONDS, TimeUnit.MILLISECONDS)
                .readTimeout(DEFAULT_TIMEOUT_MILLISECONDS, TimeUnit.MILLISECONDS)
                .build();
    }
}

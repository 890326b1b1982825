/*
 * Robolectric tests that open MainActivity with RECORD_AUDIO granted and drive speech recognition
 * through the page object registered as AndroidNative, passing JSON arguments. Recognizer events
 * are fed straight into the SpeechRecognitionManager instance. Each test checks the JavaScript the
 * WebView last evaluated, a call to the page's callback with the text or null and a done flag.
 * Sessions with maxRecordingLength also record on a worker thread from a scripted microphone, and
 * those tests poll the recorder's state. Crashes on any thread are collected during a test, and
 * the after hook fails the test if there were any.
 */
package valmeMex.valmeMex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valmeMex.valmeMex.SpeechRecognition.SpeechRecognitionManager;
import valmeMex.valmeMex.data.SpeechRecognitionArgs;

/** Speech recognition as the page drives it through MainActivity's JavaScript interface. */
@RunWith(RobolectricTestRunner.class)
public class SpeechRecognitionTest {
    /**
     * The instance from getInstance that the tests feed recognizer events to; the assertions on
     * the page's JavaScript rely on the activity's sessions reaching this same instance.
     */
    private final SpeechRecognitionManager recognizer = SpeechRecognitionManager.getInstance();
    private MainActivity activity;
    private MainActivity.PageInterface page;
    /**
     * Synchronized because workers add to it from their own threads while the test thread reads
     * it.
     */
    private final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void openThePage() {
        // Installed before the activity starts, so an exception on a recording worker is collected
        // instead of going unseen.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // Granted up front so the tests exercise sessions, not the permission flow that
        // WebViewActivityTest covers.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The cast gives the test the same methods the page calls on the AndroidNative object.
        page = (MainActivity.PageInterface) shadowOf(activity.getWebView()).getJavascriptInterface("AndroidNative");
    }

    @After
    public void noWorkerCrashed() {
        // Cleared before the assertion so a failing test does not leave the collecting handler in
        // place for later tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(List.of(), crashes);
    }

    private String lastJavascript() {
        return shadowOf(activity.getWebView()).getLastEvaluatedJavascript();
    }

    /**
     * Builds the bundle a recognizer hands back, with candidate texts in order under
     * RESULTS_RECOGNITION; below, the first candidate wins, as "hello" does over "yellow".
     */
    private static Bundle results(String... texts) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(texts)));
        return bundle;
    }

    @Test
    public void sessionGivesPartialThenFinalText() {
        // The JSON names the page function; partial text comes back as cb(text, false) and final
        // text as cb(text, true), with the text JSON-quoted.
        page.startSpeechRecognition("{\"callback\":\"cb\"}");
        assertTrue(SpeechRecognitionManager.isSpeechRecognitionActive());

        recognizer.onPartialResults(results("hel"));
        assertEquals("cb(\"hel\", false)", lastJavascript());
        recognizer.onResults(results("hello", "yellow"));
        assertEquals("cb(\"hello\", true)", lastJavascript());
        assertFalse(SpeechRecognitionManager.isSpeechRecognitionActive());
    }

    @Test
    public void busyStartErrorAndEmptyResultFail() {
        page.startSpeechRecognition("{\"callback\":\"first\"}");
        // A second start while one is active fails at once through its own callback with null and
        // done true, and the first session keeps running.
        page.startSpeechRecognition("{\"callback\":\"second\"}");
        assertEquals("second(null, true)", lastJavascript());

        // An empty result list fails the running session the same way, with null for its callback.
        recognizer.onResults(results());
        assertEquals("first(null, true)", lastJavascript());

        page.startSpeechRecognition("{\"callback\":\"third\"}");
        // ERROR_NO_MATCH ends the session with a null result, leaving recognition inactive.
        recognizer.onError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("third(null, true)", lastJavascript());
        assertFalse(SpeechRecognitionManager.isSpeechRecognitionActive());
    }

    @Test
    public void volumeReachesItsCallback() throws Exception {
        page.startSpeechRecognition("{\"callback\":\"cb\",\"volumeChangedCallback\":\"vol\"}");
        // An RMS of 10 reaches the volume callback as 0.5 after a 60 ms pause following a reading
        // of 4; only the last call evaluated is checked.
        recognizer.onRmsChanged(4f);
        Thread.sleep(60);
        recognizer.onRmsChanged(10f);
        assertEquals("vol(0.5)", lastJavascript());

        // Stopping does not drop a result that arrives afterwards: it still reaches cb with done
        // true.
        page.stopSpeechRecognition();
        recognizer.onResults(results("done"));
        assertEquals("cb(\"done\", true)", lastJavascript());
    }

    /** Gives managed sessions endless audio, 20 ms a read, and lists their recorders as they read. */
    private static List<AudioRecord> microphone() {
        // Synchronized because the source provider runs on recording workers while the test thread
        // polls the list.
        List<AudioRecord> records = Collections.synchronizedList(new ArrayList<>());
        ShadowAudioRecord.setSourceProvider(record -> {
            // The provider may be asked more than once for the same recorder, so each is listed
            // once, in the order first seen; awaitState relies on that order to find the count-th
            // session's recorder.
            if (!records.contains(record)) {
                records.add(record);
            }
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                    try {
                        // Each read sleeps 20 ms and reports the full requested size, so the
                        // stream never runs dry and the recorder runs until the code stops it.
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so code that interrupts the worker to stop
                        // it still sees the request.
                        Thread.currentThread().interrupt();
                    }
                    return sizeInBytes;
                }
            };
        });
        return records;
    }

    /** Waits up to five seconds for the count-th recorder to reach the state, then for its worker. */
    private static void awaitState(List<AudioRecord> records, int count, int state) throws InterruptedException {
        // Polls every 20 ms until the count-th recorder exists and is in the state, or five
        // seconds pass; on timeout the closing assertion fails.
        long end = System.currentTimeMillis() + 5000;
        while ((records.size() < count || records.get(count - 1).getRecordingState() != state) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The extra 100 ms gives the worker time to finish after the state change, so any crash it
        // throws is collected before the test ends.
        Thread.sleep(100);
        assertEquals(state, records.get(count - 1).getRecordingState());
    }

    @Test
    public void managedSessionEndsAtItsLengthLimitWithItsSegments() throws Exception {
        List<AudioRecord> records = microphone();
        long start = System.currentTimeMillis();
        // A maxRecordingLength of 1 stops the recorder no sooner than 1000 ms after the start, as
        // the next assertions check.
        page.startSpeechRecognition("{\"callback\":\"cb\",\"maxRecordingLength\":1}");
        awaitState(records, 1, AudioRecord.RECORDSTATE_STOPPED);
        assertTrue(System.currentTimeMillis() - start >= 1000);
        // Runs pending main-thread work so whatever was posted when the limit was reached has
        // happened before the segments arrive.
        shadowOf(Looper.getMainLooper()).idle();

        // Segments are reported as partial text and joined with no separator added, so "hello "
        // and "world" give "hello world" when the segmented session ends.
        recognizer.onSegmentResults(results("hello "));
        assertEquals("cb(\"hello \", false)", lastJavascript());
        recognizer.onSegmentResults(results("world"));
        recognizer.onEndOfSegmentedSession();
        assertEquals("cb(\"hello world\", true)", lastJavascript());
    }

    @Test
    public void managedRecordingStopsWhenTheSessionFailsOrEndsFirst() throws Exception {
        List<AudioRecord> records = microphone();
        page.startSpeechRecognition("{\"callback\":\"cb\",\"maxRecordingLength\":30}");
        awaitState(records, 1, AudioRecord.RECORDSTATE_RECORDING);
        // A recognizer error fails the session with null and must also stop its recording worker.
        recognizer.onError(SpeechRecognizer.ERROR_NETWORK);
        awaitState(records, 1, AudioRecord.RECORDSTATE_STOPPED);
        assertEquals("cb(null, true)", lastJavascript());

        page.startSpeechRecognition("{\"callback\":\"cb\",\"maxRecordingLength\":30}");
        awaitState(records, 2, AudioRecord.RECORDSTATE_RECORDING);
        // Destroying the recognizer mid-session stops the second recorder too.
        recognizer.destroySpeechRecognition();
        awaitState(records, 2, AudioRecord.RECORDSTATE_STOPPED);

        // The session ends before its worker reaches the length limit.
        page.startSpeechRecognition("{\"callback\":\"cb\",\"maxRecordingLength\":1}");
        awaitState(records, 3, AudioRecord.RECORDSTATE_RECORDING);
        recognizer.onEndOfSegmentedSession();
        awaitState(records, 3, AudioRecord.RECORDSTATE_STOPPED);
    }

    @Test
    public void helpersManagerReachesItsLimitAfterItsResult() throws Exception {
        List<AudioRecord> records = microphone();
        List<String> heard = new ArrayList<>();
        // The helpers package has its own SpeechRecognitionManager with a listener API; the fully
        // qualified name keeps it apart from the one imported above.
        valmeMex.valmeMex.helpers.SpeechRecognitionManager manager = valmeMex.valmeMex.helpers.SpeechRecognitionManager.getInstance();
        // The listener keeps only final results and ignores the other callbacks.
        manager.startSpeechRecognition(new SpeechRecognitionArgs("{\"callback\":\"cb\",\"maxRecordingLength\":1}"),
                new valmeMex.valmeMex.helpers.SpeechRecognitionManager.SpeechRecognitionListener() {
                    public void onSpeechRecognitionEnded() {}
                    public void onSpeechResult(String result) {
                        heard.add(result);
                    }
                    public void onPartialResult(String result) {}
                    public void onSpeechFailure(String message) {}
                    public void onVolumeChanged(float normalizedVolume) {}
                });
        awaitState(records, 1, AudioRecord.RECORDSTATE_RECORDING);
        // The result arrives while the recorder is still running; recording must still stop at the
        // length limit afterwards, and the result must be reported exactly once.
        manager.onResults(results("hello"));
        awaitState(records, 1, AudioRecord.RECORDSTATE_STOPPED);
        assertEquals(List.of("hello"), heard);
    }
}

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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.List;

import valmeMex.valmeMex.SpeechRecognition.SpeechRecognitionManager;

/** Speech recognition as the page drives it through MainActivity's JavaScript interface. */
@RunWith(RobolectricTestRunner.class)
public class SpeechRecognitionTest {
    private final SpeechRecognitionManager recognizer = SpeechRecognitionManager.getInstance();
    private MainActivity activity;
    private MainActivity.PageInterface page;

    @Before
    public void openThePage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        page = (MainActivity.PageInterface) shadowOf(activity.getWebView()).getJavascriptInterface("AndroidNative");
    }

    private String lastJavascript() {
        return shadowOf(activity.getWebView()).getLastEvaluatedJavascript();
    }

    private static Bundle results(String... texts) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(texts)));
        return bundle;
    }

    @Test
    public void sessionGivesPartialThenFinalText() {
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
        page.startSpeechRecognition("{\"callback\":\"second\"}");
        assertEquals("second(null, true)", lastJavascript());

        recognizer.onResults(results());
        assertEquals("first(null, true)", lastJavascript());

        page.startSpeechRecognition("{\"callback\":\"third\"}");
        recognizer.onError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("third(null, true)", lastJavascript());
        assertFalse(SpeechRecognitionManager.isSpeechRecognitionActive());
    }

    @Test
    public void volumeReachesItsCallback() throws Exception {
        page.startSpeechRecognition("{\"callback\":\"cb\",\"volumeChangedCallback\":\"vol\"}");
        recognizer.onRmsChanged(4f);
        Thread.sleep(60);
        recognizer.onRmsChanged(10f);
        assertEquals("vol(0.5)", lastJavascript());

        page.stopSpeechRecognition();
        recognizer.onResults(results("done"));
        assertEquals("cb(\"done\", true)", lastJavascript());
    }

    @Test
    public void managedSessionEndsAtItsLengthLimitWithItsSegments() throws Exception {
        List<AudioRecord> records = new ArrayList<>();
        ShadowAudioRecord.setSourceProvider(record -> {
            records.add(record);
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    return sizeInBytes;
                }
            };
        });
        long start = System.currentTimeMillis();
        page.startSpeechRecognition("{\"callback\":\"cb\",\"maxRecordingLength\":1}");
        while ((records.isEmpty() || records.get(0).getRecordingState() != AudioRecord.RECORDSTATE_STOPPED)
                && System.currentTimeMillis() < start + 10000) {
            Thread.sleep(20);
        }
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, records.get(0).getRecordingState());
        assertTrue(System.currentTimeMillis() - start >= 1000);
        shadowOf(Looper.getMainLooper()).idle();

        recognizer.onSegmentResults(results("hello "));
        assertEquals("cb(\"hello \", false)", lastJavascript());
        recognizer.onSegmentResults(results("world"));
        recognizer.onEndOfSegmentedSession();
        assertEquals("cb(\"hello world\", true)", lastJavascript());
    }
}

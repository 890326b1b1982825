/*
 * Wraps Android's SpeechRecognizer in a process-wide singleton that runs one recognition session
 * at a time and reports to one SpeechRecognitionListener. startSpeechRecognition either lets the
 * recognizer capture audio itself, or, on API 33+ when saveAudioFile, a maximum length or a
 * silence timeout is requested, records 16 kHz mono PCM on a pool thread and writes it into a pipe
 * the recognizer reads. The RecognitionListener callbacks turn hypotheses, segments and errors
 * into listener calls and clear currentListener after a final result or failure, which frees the
 * manager for the next start. The recording thread and the callbacks share the volatile silence
 * timestamp and recording flag.
 */
package valmeMex.valmeMex.helpers;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.io.IOException;
import java.util.ArrayList;

import javax.annotation.Nullable;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.data.SpeechRecognitionArgs;
import valmeMex.valmeMex.storage.StorageUtils;

public class SpeechRecognitionManager implements RecognitionListener {

    /**
     * Callback set for a session's caller; onVolumeChanged receives a value already clamped to
     * 0..1 by onRmsChanged.
     */
    public interface SpeechRecognitionListener {
        void onSpeechRecognitionEnded();
        void onSpeechResult(String result);
        void onPartialResult(String result);
        void onSpeechFailure(@Nullable String message);
        void onVolumeChanged(float normalizedVolume);
    }

    public static final String TAG = "SpeechRecognitionManager";

    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Long.MAX_VALUE means speech is ongoing or has not ended yet, so the silence check cannot
     * fire; onEndOfSpeech sets it to the current time.
     */
    private volatile long silenceStartTimestamp;
    /**
     * Volatile because the audio pump thread polls it while other methods clear it to end the
     * loop.
     */
    volatile boolean isManagedRecordingInProgress = false;

    private SpeechRecognizer speechRecognizer;
    private SpeechRecognitionListener currentListener;
    private ParcelFileDescriptor.AutoCloseOutputStream recognizerAudioStream;
    private ParcelFileDescriptor recognizerAudioSource;
    /**
     * Holds segment results of a segmented session, joined in arrival order.
     */
    private StringBuilder currentTranscription;

    private static SpeechRecognitionManager INSTANCE = null;
    private final static Object singletonLocker = new Object();

    private SpeechRecognitionManager() {}

    public static SpeechRecognitionManager getInstance() {
        if (INSTANCE == null) {
            synchronized (singletonLocker) {
                if (INSTANCE == null) {
                    INSTANCE = new SpeechRecognitionManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * A second start while a session is active gets onSpeechFailure(null) and leaves the running
     * session untouched.
     */
    public void startSpeechRecognition(SpeechRecognitionArgs args, SpeechRecognitionListener listener) {
        if (currentListener != null) {
            Logger.logDebug("SpeechRecognition error: listener already exists");
            listener.onSpeechFailure(null);
            return;
        }

        currentListener = listener;
        currentTranscription = new StringBuilder();
        silenceStartTimestamp = Long.MAX_VALUE;

        // && binds tighter than ||, so the plain path runs when none of the three options is set,
        // or on any SDK below 33 whatever the options; e.g. silenceTimeout set on API 31 still
        // takes the plain path.
        if (!args.saveAudioFile && !args.isMaxRecordingLengthSet() && !args.isSilenceTimeoutSet() || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // The recognizer is created lazily and reused across sessions until
            // destroySpeechRecognition nulls it.
            if (speechRecognizer == null) {
                speechRecognizer = SpeechRecognizer.createSpeechRecognizer(AppSheetApplication.getContext());
                speechRecognizer.setRecognitionListener(this);
            }
            speechRecognizer.startListening(getRecognizeIntent());
        } else {
            startManagedSpeechRecognition(args);
        }
    }

    private Intent getRecognizeIntent() {
        Intent intent = new Intent();
        intent.setAction(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        return intent;
    }

    /**
     * Expects currentListener to be set already, as startSpeechRecognition does, because its
     * failure paths call it directly.
     */
    public void startManagedSpeechRecognition(SpeechRecognitionArgs args) {
        Logger.logDebug(TAG, "Starting managed recognition");
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);

        AudioRecord recorder = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                CHANNEL_CONFIG,
                AUDIO_FORMAT,
                bufferSize
        );

        // Clearing the listener on failure lets a later start be accepted.
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            currentListener.onSpeechFailure("Error: failed to start speech recognition");
            currentListener = null;
            Logger.logDebugException(TAG, new Throwable("Speech recognizer: bad record state: " + recorder.getState()));
            recorder.release();
            return;
        }

        try {
            // The recognizer starts listening on the pipe before the microphone starts recording.
            recognizerAudioStream = prepareSpeechRecognition();
        } catch (IOException e) {
            e.printStackTrace();
            currentListener.onSpeechFailure("Failed to start speech recognition");
            currentListener = null;
            recorder.release();
            return;
        }

        // Reference point for the maximum-length check in the pump loop.
        long startRecordingTime = System.currentTimeMillis();

        recorder.startRecording();
        isManagedRecordingInProgress = true;

        // Pump microphone audio into the recognizer's pipe until stopped or a limit is reached
        ThreadPoolManager.execute(() -> {
            // Buffer is half the minimum size in bytes, so each read returns a smaller chunk than
            // the recorder's internal buffer.
            byte[] buffer = new byte[bufferSize / 2];

            try {
                while (isManagedRecordingInProgress) {
                    int read = recorder.read(buffer, 0, buffer.length);
                    // A negative count is the recorder's error code, so the recording ends.
                    if (read < 0) {
                        break;
                    }
                    recognizerAudioStream.write(buffer, 0, read);
                    recognizerAudioStream.flush();

                    long now = System.currentTimeMillis();
                    // maxRecordingLength is in seconds; with 30 the loop ends once now passes
                    // start + 30000 ms, then the finally block closes the pipe.
                    if (args.maxRecordingLength > 0 && now > startRecordingTime + (args.maxRecordingLength * 1000)) {
                        Logger.logDebug(TAG, "Reached max recording length. Stopping recording");
                        // Copied to a local because recognizer callbacks on another thread may
                        // null currentListener between the check and the call.
                        SpeechRecognitionListener listener = currentListener;
                        if (listener != null) {
                            listener.onSpeechRecognitionEnded();
                        }
                        break;
                    }

                    // With silenceTimeout 3 and end of speech at time t, this fires once now
                    // exceeds t + 3000 ms; while the timestamp is Long.MAX_VALUE it never fires.
                    if (args.silenceTimeout > 0 && (now - (args.silenceTimeout * 1000)) > silenceStartTimestamp) {
                        Logger.logDebug(TAG, "No speech for over " + args.silenceTimeout + " seconds. Stopping recording");
                        SpeechRecognitionListener listener = currentListener;
                        if (listener != null) {
                            listener.onSpeechRecognitionEnded();
                        }
                        break;
                    }
                }
            } catch (IOException e) {
                // The recognizer closed its end of the pipe, so the recording ends.
                Logger.logDebugException("failed to pass audio to the recognizer", e);
            } finally {
                // Runs however the loop ends (stop flag, limit, negative read or IOException),
                // releasing the recorder and closing both pipe ends.
                recorder.stop();
                recorder.release();
                StorageUtils.tryCloseStream(recognizerAudioStream);
                StorageUtils.tryCloseStream(recognizerAudioSource);
            }
        });
    }

    /**
     * Creates a pipe whose read end goes to the recognizer as its audio source and whose write end
     * is returned wrapped as a stream for the pump thread.
     */
    private ParcelFileDescriptor.AutoCloseOutputStream prepareSpeechRecognition() throws IOException {
        if (speechRecognizer == null) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(AppSheetApplication.getContext());
            speechRecognizer.setRecognitionListener(this);
        }

        ParcelFileDescriptor[] audioSource = ParcelFileDescriptor.createPipe();
        recognizerAudioSource = audioSource[0];
        final ParcelFileDescriptor.AutoCloseOutputStream audioStream = new ParcelFileDescriptor.AutoCloseOutputStream(audioSource[1]);

        final Intent intent = new Intent();
        intent.setAction(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, AppSheetApplication.getContext().getPackageName());
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

        // Only the managed path calls this, and that path runs only on API 33+, where the
        // recognizer accepts an external audio source.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, audioSource[0]);
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1);
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AUDIO_FORMAT);
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, SAMPLE_RATE);
            // Asks for a segmented session, so results arrive through onSegmentResults and
            // onEndOfSegmentedSession instead of onResults.
            intent.putExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION, RecognizerIntent.EXTRA_AUDIO_SOURCE);
        }

        speechRecognizer.startListening(intent);

        return audioStream;
    }

    /**
     * Maps recognizer error codes to log text; an unlisted code is reported with its number.
     */
    private static String getErrorCodeString(int errorCode) {
        switch (errorCode) {
            case SpeechRecognizer.ERROR_AUDIO:
                return "Audio recording error";
            case SpeechRecognizer.ERROR_CLIENT:
                return "Other client side errors";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "Insufficient permissions";
            case SpeechRecognizer.ERROR_NETWORK:
                return "Other network related errors";
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return "Network operation timed out";
            case SpeechRecognizer.ERROR_NO_MATCH:
                return "No recognition result matched";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "RecognitionService busy";
            case SpeechRecognizer.ERROR_SERVER:
                return "Server sends error status";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "No speech input";
            default:
                return "UNKNOWN ERROR: " + errorCode;
        }
    }

    /**
     * True whenever a recognizer exists, even with no session running.
     */
    public static boolean isSpeechRecognitionAlive() {
        return INSTANCE != null && INSTANCE.speechRecognizer != null;
    }

    /**
     * True from a start until a final result, a failure or destroySpeechRecognition clears the
     * listener.
     */
    public static boolean isSpeechRecognitionActive() {
        return INSTANCE != null && INSTANCE.currentListener != null;
    }

    /**
     * Returns the first hypothesis, or null when the key is missing or the list is empty.
     */
    private String getResultFromBundle(Bundle results) {
        if (results.containsKey(SpeechRecognizer.RESULTS_RECOGNITION)) {
            ArrayList<String> result = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (result != null && !result.isEmpty()) {
                return result.get(0);
            }
        }
        return null;
    }

    /**
     * Clearing the flag makes the pump loop exit after its current read; the recognizer still
     * delivers its final result through the usual callbacks.
     */
    public void stopSpeechRecognition() {
        isManagedRecordingInProgress = false;
        if (currentListener != null && speechRecognizer != null) {
            speechRecognizer.stopListening();
        }
    }

    /**
     * Cancels and destroys the recognizer so the next start creates a fresh one; the listener is
     * dropped without any callback.
     */
    public void destroySpeechRecognition() {
        isManagedRecordingInProgress = false;
        if (speechRecognizer != null) {
            speechRecognizer.cancel();
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
        if (currentListener != null) {
            currentListener = null;
        }
    }

    @Override
    public void onReadyForSpeech(Bundle params) {

    }

    @Override
    public void onBeginningOfSpeech() {
        Logger.logDebug(TAG, "Beginning of speech");
        // Speech resumed, so the silence timer is disarmed.
        silenceStartTimestamp = Long.MAX_VALUE;
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        if (currentListener != null) {
            float minValue = -2.f;
            float maxValue = 10.f;
            // Maps the -2..10 dB range onto 0..1 and clamps; e.g. rmsdB 4 gives (4 + 2) / 12 =
            // 0.5, while -5 gives 0 and 15 gives 1.
            float normalizedVolume = Math.min(Math.max((rmsdB - minValue) / (maxValue - minValue), 0.f), 1.f);
            currentListener.onVolumeChanged(normalizedVolume);
        }
    }

    @Override
    public void onBufferReceived(byte[] buffer) {

    }

    @Override
    public void onEndOfSpeech() {
        Logger.logDebug(TAG, "End of speech");
        // Arms the silence timeout checked by the pump thread.
        silenceStartTimestamp = System.currentTimeMillis();
    }

    @Override
    public void onError(int error) {
        Logger.logDebug("SpeechRecognition error: " + getErrorCodeString(error));
        // An error also stops the pump loop, whose finally block then releases the recorder and
        // pipe.
        isManagedRecordingInProgress = false;
        if (currentListener != null) {
            currentListener.onSpeechFailure(null);
            currentListener = null;
        }
    }

    @Override
    public void onResults(Bundle results) {
        Logger.logDebug("SpeechRecognition onResult");
        if (currentListener == null) {
            return;
        }

        String result = getResultFromBundle(results);
        if (result != null) {
            Logger.logDebug(TAG, "SpeechRecognition final result: " + result);
            currentListener.onSpeechResult(result);
            // Clearing after delivery ends the session and lets the next start proceed.
            currentListener = null;
        } else {
            Logger.logDebug("SpeechRecognition error: Empty results");
            currentListener.onSpeechFailure(null);
            currentListener = null;
        }
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        String result = getResultFromBundle(partialResults);
        // The partial hypothesis is appended directly to the segments gathered so far, so the
        // listener sees the whole transcription up to now.
        if (result != null && !result.isEmpty()) {
            Logger.logDebug(TAG, "SpeechRecognition partial result: " + result);
            currentListener.onPartialResult(currentTranscription.toString() + result);
        }
    }

    @Override
    public void onEvent(int eventType, Bundle params) {

    }

    @Override
    public void onSegmentResults(Bundle segmentResults) {
        RecognitionListener.super.onSegmentResults(segmentResults);
        String result = getResultFromBundle(segmentResults);
        Logger.logDebug(TAG, "onSegmentResults: " + result);
        if (result != null) {
            // Each finished segment is appended and the running text is reported as a partial
            // result.
            currentTranscription.append(result);
            currentListener.onPartialResult(currentTranscription.toString());
        }
    }

    @Override
    public void onEndOfSegmentedSession() {
        RecognitionListener.super.onEndOfSegmentedSession();
        Logger.logDebug(TAG, "onEndOfSegmentedSession");
        // The final result is the joined segments; an empty transcription is reported as a
        // failure.
        if (currentTranscription.length() > 0) {
            String result = currentTranscription.toString();
            Logger.logDebug(TAG, "Segmented Session final result: " + result);
            currentListener.onSpeechResult(result);
        } else {
            Logger.logDebug("SpeechRecognition error: Empty results");
            currentListener.onSpeechFailure(null);
        }
        // Cleared in both cases so a new session can start.
        currentListener = null;
    }
}

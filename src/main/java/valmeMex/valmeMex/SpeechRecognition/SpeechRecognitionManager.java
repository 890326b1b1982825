/*
 * Wraps the platform SpeechRecognizer behind one process-wide instance that serves a single
 * listener at a time, forwarding partial, final and failed results plus a smoothed volume level.
 * startSpeechRecognition picks one of two paths: when the args ask for saveAudioFile, a maximum
 * length or a silence timeout on Android 13 or later, it records 16 kHz mono 16-bit PCM from the
 * microphone on a pool thread and streams it through a pipe into a segmented recognizer session;
 * otherwise the recognizer listens to the microphone itself. The RecognitionListener callbacks
 * build the transcript in currentTranscription and clear currentListener when a session finishes,
 * and a new start is accepted only after that. stopSpeechRecognition asks for a normal finish,
 * while destroySpeechRecognition tears the recognizer down and delivers any transcript gathered so
 * far.
 */
package valmeMex.valmeMex.SpeechRecognition;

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

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.util.ArrayList;

import javax.annotation.Nullable;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.data.SpeechRecognitionArgs;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.ThreadPoolManager;
import valmeMex.valmeMex.storage.StorageUtils;

public class SpeechRecognitionManager implements RecognitionListener {
    public static final String TAG = "SpeechRecognitionManager";
    /**
     * Shared by AudioRecord and the format extras in prepareSpeechRecognition; the recognizer must
     * be told the same rate, channel count and encoding the recorder produces to read the pipe's
     * bytes correctly.
     */
    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Batches raw RMS callbacks into averaged updates, each sent to whichever listener is current
     * when it fires.
     */
    private final VolumeAggregator volumeAggregator;
    private static final Object singletonLocker = new Object();

    private SpeechRecognizer speechRecognizer;

    private static SpeechRecognitionManager INSTANCE = null;

    /**
     * Set in startSpeechRecognition and cleared only by a final result, a failure, the end of a
     * segmented session, destroy or a start error; while it is non-null, new starts are rejected.
     */
    @Nullable
    private SpeechRecognitionListener currentListener;
    /**
     * Holds the concatenated segment results of a segmented session; partial hypotheses are shown
     * appended to it but never stored. Reset on each start.
     */
    private StringBuilder currentTranscription;
    /**
     * Time of the last reported end of speech; Long.MAX_VALUE means speech is ongoing or not yet
     * heard, which keeps the worker's silence check false. Volatile because recognizer callbacks
     * write it while the recording thread reads it.
     */
    private volatile long silenceStartTimestamp;

    /**
     * Read by the worker on every buffer, so volatile makes a clear from another thread visible on
     * its next iteration.
     */
    volatile boolean isManagedRecordingInProgress = false;
    /**
     * Write end of the pipe, filled by the recording worker and closed in its finally block.
     */
    private ParcelFileDescriptor.AutoCloseOutputStream recognizerAudioStream;
    /**
     * Read end of the pipe, handed to the recognizer through the intent and also closed by the
     * worker.
     */
    private ParcelFileDescriptor recognizerAudioSource;

    private SpeechRecognitionManager() {
        // The listener is read when each update fires rather than captured here, because this
        // single instance outlives each session's listener.
        volumeAggregator = new VolumeAggregator(volume -> {
            if (currentListener != null) {
                currentListener.onVolumeChanged(volume);
            }
        });
    }

    public static SpeechRecognitionManager getInstance() {
        if (INSTANCE == null) {
            // The second null test inside the lock stops two racing first callers from each
            // creating an instance; the outer test skips the lock once one exists.
            synchronized (singletonLocker) {
                if (INSTANCE == null) {
                    INSTANCE = new SpeechRecognitionManager();
                }
            }
        }
        return INSTANCE;
    }

    public void startSpeechRecognition(SpeechRecognitionArgs speechRecognitionArgs, @NonNull SpeechRecognitionListener listener) {
        // A second start during an active session fails only the new listener, with a null
        // message, and leaves the running session untouched.
        if (currentListener != null) {
            Logger.logDebug("SpeechRecognition error: listener already exists");
            listener.onSpeechFailure(null);
            return;
        }
        this.currentListener = listener;
        currentTranscription = new StringBuilder();
        silenceStartTimestamp = Long.MAX_VALUE;
        // The managed path needs Android 13 for EXTRA_AUDIO_SOURCE; on older versions these
        // options do not apply and plain recognition runs without length or silence limits.
        if ((speechRecognitionArgs.saveAudioFile || speechRecognitionArgs.isMaxRecordingLengthSet() || speechRecognitionArgs.isSilenceTimeoutSet()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            startManagedSpeechRecognition(speechRecognitionArgs);
        } else {
            // The recognizer is reused across sessions and recreated only after
            // destroySpeechRecognition has nulled it.
            if (speechRecognizer == null) {
                speechRecognizer = SpeechRecognizer.createSpeechRecognizer(AppSheetApplication.getContext());
                speechRecognizer.setRecognitionListener(this);
            }
            speechRecognizer.startListening(getRecognizeIntent());
        }
    }

    /**
     * Used only on the plain path; the partial-results extra lets onPartialResults report live
     * text.
     */
    private Intent getRecognizeIntent() {
        Intent recognizerIntent = new Intent();
        recognizerIntent.setAction(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        return recognizerIntent;
    }

    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    public void startManagedSpeechRecognition(SpeechRecognitionArgs args) {
        Logger.logDebug(TAG, "Starting managed recognition");
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);

        // Start recording audio from the microphone
        AudioRecord record = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                CHANNEL_CONFIG,
                AUDIO_FORMAT,
                bufferSize
        );
        // Each early exit notifies and clears the listener and releases the recorder, so a later
        // start is not rejected as a duplicate.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            currentListener.onSpeechFailure("Error: failed to start speech recognition");
            currentListener = null;
            Logger.logDebugException(TAG, new Throwable("Speech recognizer: bad record state: " + record.getState()));
            record.release();
            return;
        }
        try {
            // Starts the recognizer reading from the pipe before any audio is written into it.
            recognizerAudioStream = prepareSpeechRecognition();
        } catch (IOException e) {
            e.printStackTrace();
            currentListener.onSpeechFailure("Failed to start speech recognition");
            currentListener = null;
            record.release();
            return;
        }
        // Reference point for the worker's max-length check.
        final long startTime = System.currentTimeMillis();

        // Start capturing and sending audio data
        record.startRecording();
        // Set before the worker starts so that its loop runs; stopSpeechRecognition, onError and
        // destroySpeechRecognition clear it to end the loop.
        isManagedRecordingInProgress = true;
        ThreadPoolManager.execute(() -> {

            try {
                // Reads half the minimum buffer size at a time; for example, a minimum of 1280
                // bytes gives 640-byte reads, which is 320 samples or 20 ms at 16 kHz.
                byte[] buffer = new byte[bufferSize / 2];
                while (isManagedRecordingInProgress) {
                    // Read audio data from the microphone
                    int bytesRead = record.read(buffer, 0, buffer.length);
                    // A negative count is the recorder's error code, so the recording ends.
                    if (bytesRead < 0) {
                        return;
                    }

                    // Flushing after each chunk passes audio to the recognizer as it is captured
                    // instead of waiting for a stream buffer to fill.
                    recognizerAudioStream.write(buffer, 0, bytesRead);
                    recognizerAudioStream.flush();

                    long currentTime = System.currentTimeMillis();

                    // maxRecordingLength is in seconds: with 30, the loop stops on the first read
                    // after startTime + 30000 ms. Only onSpeechRecognitionEnded is called here,
                    // and the listener stays set until a recognizer callback clears it.
                    if (args.maxRecordingLength > 0 && currentTime > startTime + args.maxRecordingLength * 1000) {
                        Logger.logDebug(TAG, "Reached max recording length. Stopping recording");
                        // Copied to a local because a recognizer callback on another thread may
                        // null the field between the check and the call.
                        SpeechRecognitionListener listener = currentListener;
                        if (listener != null) {
                            listener.onSpeechRecognitionEnded();
                        }
                        return;
                    }

                    // silenceTimeout is in seconds: with 3 and end of speech reported at t, the
                    // loop stops on the first read after t + 3000 ms. A later onBeginningOfSpeech
                    // resets the timestamp and cancels the countdown.
                    if (args.silenceTimeout > 0 && currentTime - args.silenceTimeout * 1000 > silenceStartTimestamp) {
                        Logger.logDebug(TAG, "No speech for over " + args.silenceTimeout + " seconds. Stopping recording");
                        SpeechRecognitionListener listener = currentListener;
                        if (listener != null) {
                            listener.onSpeechRecognitionEnded();
                        }
                        return;
                    }
                }
            } catch (IOException e) {
                // The recognizer closed its end of the pipe, so the recording ends.
                Logger.logDebugException("failed to pass audio to the recognizer", e);
            } finally {
                // Runs on every exit from the loop, including a stopSpeechRecognition call, so the
                // recorder is released and both ends of the app's pipe are closed, which ends the
                // recognizer's audio input.
                record.stop();
                record.release();
                StorageUtils.tryCloseStream(recognizerAudioStream);
                StorageUtils.tryCloseStream(recognizerAudioSource);
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    private ParcelFileDescriptor.AutoCloseOutputStream prepareSpeechRecognition() throws IOException {
        if (speechRecognizer == null) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(AppSheetApplication.getContext());
            speechRecognizer.setRecognitionListener(this);
        }
        // Element 0 is the read end passed to the recognizer; element 1 is the write end returned
        // to the worker.
        ParcelFileDescriptor[] dataSource = ParcelFileDescriptor.createPipe();
        recognizerAudioSource = dataSource[0];
        ParcelFileDescriptor.AutoCloseOutputStream outputStream = new ParcelFileDescriptor.AutoCloseOutputStream(dataSource[1]);

        final Intent intent = new Intent();
        intent.setAction(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, AppSheetApplication.getContext().getPackageName());

        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // These format extras must match the recorder's settings: one channel, 16-bit PCM and
            // SAMPLE_RATE.
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, dataSource[0]);
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1);
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, SAMPLE_RATE);
            // Requests a segmented session, so results arrive in pieces through onSegmentResults
            // and the session closes with onEndOfSegmentedSession.
            intent.putExtra(
                    RecognizerIntent.EXTRA_SEGMENTED_SESSION,
                    RecognizerIntent.EXTRA_AUDIO_SOURCE);
        }
        speechRecognizer.startListening(intent);
        return outputStream;
    }

    /**
     * Used only for the log line in onError; unknown codes fall back to their number.
     */
    private static String getErrorCodeString(int error) {
        return switch (error) {
            case SpeechRecognizer.ERROR_AUDIO -> "Audio recording error";
            case SpeechRecognizer.ERROR_CLIENT -> "Other client side errors";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Insufficient permissions";
            case SpeechRecognizer.ERROR_NETWORK -> "Other network related errors";
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Network operation timed out";
            case SpeechRecognizer.ERROR_NO_MATCH -> "No recognition result matched";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "RecognitionService busy";
            case SpeechRecognizer.ERROR_SERVER -> "Server sends error status";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "No speech input";
            default -> "UNKNOWN ERROR: " + error;
        };
    }

    /**
     * True once a recognizer exists, even when no session is running; destroy makes it false
     * again.
     */
    public static boolean isSpeechRecognitionAlive() {
        return INSTANCE != null && INSTANCE.speechRecognizer != null;
    }

    /**
     * True from a start until the listener is cleared by a final result, a failure or destroy.
     */
    public static boolean isSpeechRecognitionActive() {
        return INSTANCE != null && INSTANCE.currentListener != null;
    }

    /**
     * Returns the first hypothesis, or null when the key is missing or the list is null or empty.
     */
    private String getResultFromBundle(Bundle partialResults) {
        if (!partialResults.containsKey(SpeechRecognizer.RESULTS_RECOGNITION)) {
            return null;
        }
        ArrayList<String> partialResultStrings = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (partialResultStrings != null && !partialResultStrings.isEmpty()) {
            return partialResultStrings.get(0);
        }
        return null;
    }

    /**
     * Only asks the recognizer to stop. The listener stays registered, so the final result or
     * error still reaches it, and clearing the flag ends the managed worker's loop on its next
     * pass.
     */
    public void stopSpeechRecognition() {
        isManagedRecordingInProgress = false;
        if (currentListener != null && speechRecognizer != null) {
            speechRecognizer.stopListening();
        }
    }

    /**
     * Cancels instead of waiting, then delivers any segments gathered so far as the final result
     * so they are not lost; with nothing gathered, the listener is dropped without a callback.
     */
    public void destroySpeechRecognition() {
        isManagedRecordingInProgress = false;
        if (speechRecognizer != null) {
            speechRecognizer.cancel();
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
        if (currentListener != null) {
            if (currentTranscription.length() > 0) {
                String result = currentTranscription.toString();
                Logger.logDebug(TAG, "Final transcript before destroying: " + result);
                currentListener.onSpeechResult(result);
            }
            currentListener = null;
        }
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
        Logger.logDebug(TAG, "Beginning of speech");
        // Speech has resumed, so the silence countdown is off until the next end of speech.
        silenceStartTimestamp = Long.MAX_VALUE;
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        // Maps rmsdB onto 0..1: values at or below -2 give 0 and values at or above 10 give 1; for
        // example, 4 dB gives (4+2)/12 = 0.5.
        float vol = Math.max(rmsdB + 2.f, 0.f);
        vol = Math.min(vol / 12.f, 1.f);
        volumeAggregator.onNewVolReceived(vol);
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
        //NOP
    }

    @Override
    public void onEndOfSpeech() {
        Logger.logDebug(TAG, "End of speech");
        // Starts the silence countdown that the managed worker compares against silenceTimeout.
        silenceStartTimestamp = System.currentTimeMillis();
    }

    @Override
    public void onError(int error) {
        Logger.logDebug("SpeechRecognition error: " + getErrorCodeString(error));
        // Ends the managed recording loop, so its finally block releases the recorder and closes
        // the pipe after an error.
        isManagedRecordingInProgress = false;
        if (currentListener != null) {
            currentListener.onSpeechFailure(null);
            currentListener = null;
        }
    }

    @Override
    public void onResults(Bundle results) {
        Logger.logDebug("SpeechRecognition onResult");
        // Results that arrive after the listener was cleared, for example after destroy, are
        // ignored.
        if (currentListener == null) {
            return;
        }

        String bestResult = getResultFromBundle(results);
        if (bestResult != null) {
            Logger.logDebug(TAG, "SpeechRecognition final result: " + bestResult);
            currentListener.onSpeechResult(bestResult);
            currentListener = null;
        } else {
            Logger.logDebug("SpeechRecognition error: Empty results");
            currentListener.onSpeechFailure(null);
            currentListener = null;
        }
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        String partialText = getResultFromBundle(partialResults);
        // Empty partials are skipped so the listener is not sent the unchanged transcript again.
        if (partialText == null || partialText.isEmpty()) {
            return;
        }
        Logger.logDebug(TAG, "SpeechRecognition partial result: " + partialText);
        // Shows the completed segments followed by the current hypothesis; on the plain path the
        // transcript is empty, so this is just the partial text.
        currentListener.onPartialResult(currentTranscription.toString() + partialText);
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
        // NOP
    }

    @Override
    public void onSegmentResults(@NonNull Bundle segmentResults) {
        RecognitionListener.super.onSegmentResults(segmentResults);
        String partialText = getResultFromBundle(segmentResults);
        Logger.logDebug(TAG, "onSegmentResults: " + partialText);
        if (partialText != null) {
            // Each segment is appended directly to the stored transcript, and the listener
            // receives the whole text so far.
            currentTranscription.append(partialText);
            currentListener.onPartialResult(currentTranscription.toString());
        }
    }

    @Override
    public void onEndOfSegmentedSession() {
        RecognitionListener.super.onEndOfSegmentedSession();
        Logger.logDebug(TAG, "onEndOfSegmentedSession");
        // An empty transcript at the end of a segmented session counts as a failure.
        if (currentTranscription.length() > 0) {
            String result = currentTranscription.toString();
            Logger.logDebug(TAG, "Segmented Session final result: " + result);
            currentListener.onSpeechResult(result);
        } else {
            Logger.logDebug("SpeechRecognition error: Empty results");
            currentListener.onSpeechFailure(null);
        }
        currentListener = null;
    }

    /**
     * onSpeechRecognitionEnded is called from the recording worker's pool thread; the other
     * methods are called from recognizer callbacks or from start and destroy.
     */
    public interface SpeechRecognitionListener {
        void onSpeechResult(String text);
        void onSpeechFailure(@Nullable String message);
        void onPartialResult(String text);
        void onSpeechRecognitionEnded();
        void onVolumeChanged(float vol);
    }
}

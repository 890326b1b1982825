package valmeMex.valmeMex.data;

import org.json.JSONException;
import org.json.JSONObject;

import valmeMex.valmeMex.helpers.Logger;

/**
 * Provides an interface for parsing speech recognition JSON arguments.
 *
 * Speech Recognition JSON arguments include:
 * 1. A rule callback.
 * 2. (Optional) A silence timeout.
 * 3. (Optional) A max recording length.
 * 4. (Optional) A volume changed callback.
 *
 * Example JSON: {"callback":"rule-callback","silenceTimeout":1,"maxRecordingLength":2}
 */
public class SpeechRecognitionArgs {
    private static final String CALLBACK_KEY = "callback";
    private static final String SILENCE_TIMEOUT_KEY = "silenceTimeout";
    private static final String RECORDING_LENGTH_KEY = "maxRecordingLength";
    private static final String VOLUME_CHANGED_CALLBACK_KEY = "volumeChangedCallback";
    public double silenceTimeout;
    public double maxRecordingLength;
    public String callback;
    public String volumeChangedCallback;
    public boolean saveAudioFile;

    /**
     * If the string is not valid JSON, the exception is only logged, so callback and
     * volumeChangedCallback stay null and both numeric fields stay 0, not -1.
     */
    public SpeechRecognitionArgs(String argsJsonString) {
        try {
            JSONObject json = new JSONObject(argsJsonString);
            callback = json.optString(CALLBACK_KEY, "");
            volumeChangedCallback = json.optString(VOLUME_CHANGED_CALLBACK_KEY, "");
            // -1 marks an absent key, so a timeout sent explicitly as -1 is treated as not set.
            silenceTimeout = json.optDouble(SILENCE_TIMEOUT_KEY, -1);
            maxRecordingLength = json.optDouble(RECORDING_LENGTH_KEY, -1);
            saveAudioFile = false;
        } catch (JSONException e) {
            Logger.logDebugException("Failed to parse SpeechRecognition args: " + argsJsonString, e);
        }
    }

    public boolean isSilenceTimeoutSet() {
        return silenceTimeout != -1;
    }

    public boolean isMaxRecordingLengthSet() {
        return maxRecordingLength != -1;
    }

    public boolean hasVolumeChangedCallback() {
        // The field is null when JSON parsing failed.
        return volumeChangedCallback != null && !volumeChangedCallback.isEmpty();
    }
}

package valmeMex.valmeMex.helpers;

/**
 * No crash-report service is linked: exceptions go to the log.
 */
public class CrashlyticsHelper {
    private CrashlyticsHelper() {}

    /**
     * Goes to the Android log at debug level and into the log file.
     */
    public static void logException(Throwable throwable) {
        Logger.logDebugException("exception", throwable);
    }
}

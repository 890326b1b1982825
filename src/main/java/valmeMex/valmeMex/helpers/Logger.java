/*
 * Sends debug messages and exceptions to the Android log, under tag "valmeMex" or a given tag, and
 * appends the same text as one entry to log.txt in the app's files directory.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import valmeMex.valmeMex.AppSheetApplication;

/**
 * Writes each entry to the Android log and appends it to the log file that the diagnostics mail
 * attaches.
 */
public class Logger {
    private static final String TAG = "valmeMex";
    private static final String LOG_FILE_NAME = "log.txt";

    private Logger() {}

    public static void logDebug(String message) {
        logDebug(TAG, message);
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
        appendToLogFile(tag + ": " + message);
    }

    public static void logDebugException(String message, Throwable throwable) {
        Log.d(TAG, message, throwable);
        // In the file entry, the stack trace follows on the lines after the message.
        appendToLogFile(TAG + ": " + message + "\n" + Log.getStackTraceString(throwable));
    }

    public static String getPathToLogFile(Context context) {
        return new File(context.getFilesDir(), LOG_FILE_NAME).getPath();
    }

    /**
     * Synchronized on the class, so entries written from several threads do not interleave within
     * the file.
     */
    private static synchronized void appendToLogFile(String entry) {
        Context context = AppSheetApplication.getContext();
        // Before the application's onCreate stores the context, entries reach only the Android
        // log.
        if (context == null) {
            return;
        }
        // Opens the file in append mode and closes it for each entry. A write error is logged only
        // to the Android log, so the caller never sees it.
        try (FileWriter writer = new FileWriter(getPathToLogFile(context), true)) {
            writer.write(entry + "\n");
        } catch (IOException e) {
            Log.d(TAG, "failed to write the log file", e);
        }
    }
}

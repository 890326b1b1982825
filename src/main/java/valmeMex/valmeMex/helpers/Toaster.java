/*
 * Shows short or long toasts from any thread, using the application context.
 */
package valmeMex.valmeMex.helpers;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import valmeMex.valmeMex.AppSheetApplication;

public class Toaster {
    private Toaster() {}

    public static void displayToast(String message) {
        display(message, Toast.LENGTH_SHORT);
    }

    public static void displayLongToast(String message) {
        display(message, Toast.LENGTH_LONG);
    }

    private static void display(String message, int duration) {
        // Posting to the main looper lets callers on background threads show toasts, since a Toast
        // is made and shown on that thread.
        new Handler(Looper.getMainLooper()).post(
                () -> Toast.makeText(AppSheetApplication.getContext(), message, duration).show());
    }
}

/*
 * Static helpers for null and empty strings, GUID checks, connectivity, PendingIntent flags,
 * device checks and array printing.
 */
package valmeMex.valmeMex.util;

import android.app.PendingIntent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.Arrays;
import java.util.regex.Pattern;

public class Util {
    /**
     * Needs the hyphenated 8-4-4-4-12 hex form, in either case, matching the whole string.
     * 123e4567-e89b-12d3-a456-426614174000 matches; the same value with braces or without hyphens
     * does not.
     */
    private static final Pattern GUID_PATTERN =
            Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    private Util() {}

    public static String notNull(String string) {
        return string == null ? "" : string;
    }

    public static boolean isNullOrEmpty(String string) {
        return string == null || string.isEmpty();
    }

    public static boolean isGuid(String string) {
        return string != null && GUID_PATTERN.matcher(string).matches();
    }

    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as offline.
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static int getPendingIntentMutableFlag(boolean mutable) {
        return mutable ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE;
    }

    public static void run(Runnable runnable) {
        if (runnable != null) {
            runnable.run();
        }
    }

    public static boolean isSamsungDevice() {
        // Compares Build.MANUFACTURER ignoring case, so "Samsung" also counts.
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static String arrayToString(String[] array) {
        // {"a","b"} gives "[a, b]", and a null array gives "null".
        return Arrays.toString(array);
    }
}

/*
 * Records in the "app_preferences" file whether the first launch has been handled. The flag starts
 * as false, so isFirstLaunch returns true until setFirstLaunch runs. The application context is
 * read on each call, so these methods work only after AppSheetApplication.onCreate.
 */
package valmeMex.valmeMex.util;

import android.content.Context;
import android.content.SharedPreferences;

import valmeMex.valmeMex.AppSheetApplication;

public class SharedPrefUtils {
    private static final String PREFERENCES_NAME = "app_preferences";
    private static final String FIRST_LAUNCH_DONE_KEY = "first_launch_done";
    private static final SharedPrefUtils INSTANCE = new SharedPrefUtils();

    private SharedPrefUtils() {}

    public static SharedPrefUtils getInstance() {
        return INSTANCE;
    }

    private SharedPreferences getPreferences() {
        return AppSheetApplication.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Marks that the first launch has been handled.
     */
    public void setFirstLaunch() {
        getPreferences().edit().putBoolean(FIRST_LAUNCH_DONE_KEY, true).apply();
    }

    public boolean isFirstLaunch() {
        // A missing key counts as not done, so the answer is true on a fresh install.
        return !getPreferences().getBoolean(FIRST_LAUNCH_DONE_KEY, false);
    }
}

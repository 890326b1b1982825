/*
 * Keeps a counter in shared preferences for notification ids.
 */
package valmeMex.valmeMex.notifications;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Gives each shown notification an id of its own, counting on across restarts.
 */
public class NotificationIdManager {
    private static final String PREFERENCES_NAME = "notification_ids";
    private static final String LAST_ID_KEY = "last_id";

    private NotificationIdManager() {}

    /**
     * Reads the last id (0 when none is stored), adds one and stores it, so the first call returns
     * 1 and the next returns 2. The method is synchronized, so two threads in the process never
     * get the same id.
     */
    public static synchronized int getNextIntegerId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        int id = preferences.getInt(LAST_ID_KEY, 0) + 1;
        preferences.edit().putInt(LAST_ID_KEY, id).apply();
        return id;
    }
}

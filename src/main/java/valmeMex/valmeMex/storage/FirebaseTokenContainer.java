/*
 * Stores the push token in shared preferences and queues listeners that ask for it before it is
 * known. setToken saves the token, then runs and clears the queue; waitForToken runs a listener at
 * once or queues it. Both hold the object's lock while checking and changing the queue, so a
 * listener queued at the same moment as a token arrives is still run.
 */
package valmeMex.valmeMex.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the push token across restarts and runs the work that waits for it once it is known.
 */
public class FirebaseTokenContainer {
    private static final String PREFERENCES_NAME = "firebase_token";
    private static final String TOKEN_KEY = "token";
    /**
     * Created lazily from the first context passed to getInstance; later contexts are ignored.
     * Only the application context is kept.
     */
    private static FirebaseTokenContainer instance = null;

    private final SharedPreferences preferences;
    private final List<OnReceiveTokenListener> waitingListeners = new ArrayList<>();

    public interface OnReceiveTokenListener {
        void withToken(String token);
    }

    private FirebaseTokenContainer(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseTokenContainer getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseTokenContainer(context);
        }
        return instance;
    }

    public String getToken() {
        return preferences.getString(TOKEN_KEY, null);
    }

    public void setToken(String token) {
        List<OnReceiveTokenListener> listeners;
        synchronized (this) {
            preferences.edit().putString(TOKEN_KEY, token).apply();
            // The queue is copied and cleared under the lock, but the listeners run outside it, so
            // their work never holds the lock and each queued listener runs once.
            listeners = new ArrayList<>(waitingListeners);
            waitingListeners.clear();
        }
        for (OnReceiveTokenListener listener : listeners) {
            listener.withToken(token);
        }
    }

    /**
     * Runs the listener at once when the token is known, else when it arrives.
     */
    public void waitForToken(OnReceiveTokenListener listener) {
        String token;
        synchronized (this) {
            // apply updates the in-memory preferences at once, so a token just passed to setToken
            // is seen here even before the disk write ends.
            token = getToken();
            if (token == null) {
                waitingListeners.add(listener);
                return;
            }
        }
        listener.withToken(token);
    }
}

/*
 * Holds at most one listener, and calls it with each data map passed in. Data that arrives while
 * no listener is set is dropped.
 */
package valmeMex.valmeMex.storage;

import java.util.Map;

/**
 * Hands the data of silent push messages to the one listener that is registered.
 */
public class DataNotificationsManager {
    private static final DataNotificationsManager INSTANCE = new DataNotificationsManager();

    /**
     * Volatile, so a listener set on one thread is seen by whichever thread calls
     * notifyNotificationReceived.
     */
    private volatile DataNotificationListener listener;

    public interface DataNotificationListener {
        void onDataNotificationReceived(Map<String, String> data);
    }

    private DataNotificationsManager() {}

    public static DataNotificationsManager getInstance() {
        return INSTANCE;
    }

    public void setListener(DataNotificationListener listener) {
        this.listener = listener;
    }

    public void notifyNotificationReceived(Map<String, String> data) {
        // Reading the field once keeps a concurrent setListener(null) from slipping in between the
        // null check and the call.
        DataNotificationListener current = listener;
        if (current != null) {
            current.onDataNotificationReceived(data);
        }
    }
}

/*
 * String constants shared across the notification code: action values and intent or data keys.
 * Action.APP_SYNC_REQUIRED under the "name" key is what FirebaseMessageHandler treats as a silent
 * sync message.
 */
package valmeMex.valmeMex.notifications;

public class NotificationConstants {
    private NotificationConstants() { }

    public class Action {
        public static final String APP_SYNC_REQUIRED = "APP_SYNC_REQUIRED";
        public static final String OPEN_APP = "OPEN_APP";
        public static final String DEEP_LINK = "DEEP_LINK";

        private Action() { }
    }

    public class Intent {
        public static final String EXTRA_NAME = "name";
        public static final String EXTRA_APP_GUID = "appGuid";
        public static final String EXTRA_AS_HOST = "ashost";
        public static final String EXTRA_IS_NOTIFICATION = "isNotification";
        public static final String EXTRA_HASH_STATE = "hashState";

        private Intent() { }
    }
}

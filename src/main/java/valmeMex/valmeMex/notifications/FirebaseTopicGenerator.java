package valmeMex.valmeMex.notifications;

import java.util.Locale;

public class FirebaseTopicGenerator {
    private FirebaseTopicGenerator() {}

    /**
     * A topic name holds only letters, digits and -_.~%, so any other character of the guid
     * becomes '_'.
     */
    public static String convertAppGuidToTopic(String appGuid, NotificationType type) {
        // Type UI with guid "ab c/d" gives "ui-ab_c_d".
        return type.name().toLowerCase(Locale.US) + "-" + appGuid.replaceAll("[^a-zA-Z0-9_.~%-]", "_");
    }
}

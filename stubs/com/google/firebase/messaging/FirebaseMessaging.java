// Stand-in for the push client's FirebaseMessaging: the push service and the app's credentials are
// not to be had here, so topic subscriptions are kept in this process only.
package com.google.firebase.messaging;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseMessaging {
    private static final String TOPIC_PATTERN = "[a-zA-Z0-9-_.~%]{1,900}";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> topics = ConcurrentHashMap.newKeySet();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Returns void, where the real one returns a Task.
     */
    public void subscribeToTopic(String topic) {
        if (topic == null || !topic.matches(TOPIC_PATTERN)) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
        topics.add(topic);
    }

    public void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
    }
}

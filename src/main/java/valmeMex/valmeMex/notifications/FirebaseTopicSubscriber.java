/*
 * Keeps one process-wide subscriber that adds or removes this device's Firebase topic
 * subscriptions. Both directions defer the work to a listener registered with the token container,
 * then walk the topics one by one when its withToken callback runs. The default set combines two
 * fixed broadcast topics with a list built at construction from a test topic and a topic derived
 * from an app guid.
 */
package valmeMex.valmeMex.notifications;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.storage.FirebaseTokenContainer;

public class FirebaseTopicSubscriber {
    /**
     * Fixed-size list from Arrays.asList; subscribeToDefaultTopics only reads it.
     */
    private List<String> defaultTopics = Arrays.asList("all", "android");
    private List<String> specificTopics;
    private static FirebaseTopicSubscriber inst = null;

    private FirebaseTopicSubscriber() {
        this.specificTopics = new ArrayList<>();

        this.specificTopics.add("whitelabel-test");
        this.specificTopics.add(FirebaseTopicGenerator.convertAppGuidToTopic("YOUR_APP_GUID", NotificationType.UI));

    }

    /**
     * Lazily creates the single instance; synchronized so concurrent first calls cannot build two.
     */
    public static synchronized FirebaseTopicSubscriber getInstance()
    {
        if (inst == null)
            inst = new FirebaseTopicSubscriber();

        return inst;
    }

    public void subscribeToDefaultTopics(Context context) {
        subscribeToTopics(context, this.defaultTopics);
        subscribeToTopics(context, this.specificTopics);
    }

    public void subscribeToTopics(final Context context, final Collection<String> topics) {
        // Empty input returns before any token listener is registered.
        if(topics.size() == 0) return;

        FirebaseTokenContainer.getInstance(context).waitForToken(new FirebaseTokenContainer.OnReceiveTokenListener() {
            @Override
            public void withToken(String token) {
                for(String topic : topics) {
                    // Each topic has its own try, so one failing subscription is logged and the
                    // remaining topics are still attempted.
                    try {
                        FirebaseMessaging.getInstance().subscribeToTopic(topic);
                        Logger.logDebug("subscribed to firebase topic: " + topic);
                    } catch(Exception e) {
                        Logger.logDebugException("failed to subscribe to firebase topic: " + topic, e);
                    }
                }
            }
        });
    }

    public void unsubscribeFromTopics(final Context context, final Collection<String> topics) {
        if(topics.size() == 0) return;

        FirebaseTokenContainer.getInstance(context).waitForToken(new FirebaseTokenContainer.OnReceiveTokenListener() {
            @Override
            public void withToken(String token) {
                for(String topic : topics) {
                    try {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
                        Logger.logDebug("unsubscribed from firebase topic: " + topic);
                    } catch(Exception e) {
                        Logger.logDebugException("failed to unsubscribe from firebase topic: " + topic, e);
                    }
                }
            }
        });
    }
}

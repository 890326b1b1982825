/*
 * Receives push messages and token changes. Each message goes to a new FirebaseMessageHandler for
 * display, and each new token is stored in FirebaseTokenContainer, which also runs the work
 * waiting for it.
 */
package valmeMex.valmeMex.notifications;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import valmeMex.valmeMex.storage.FirebaseTokenContainer;

public class MessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        new FirebaseMessageHandler(this).handleDisplayPushNotification(remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        FirebaseTokenContainer.getInstance(this).setToken(token);
    }
}

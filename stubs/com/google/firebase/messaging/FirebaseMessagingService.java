// Stand-in for the push client's FirebaseMessagingService: the service that the app's messaging
// service extends; the push service that would call it is not to be had here.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    /**
     * The real service returns a binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Turns incoming Firebase Cloud Messaging messages into either a data callback or a visible system
 * notification. The constructor registers one high-importance channel on Android O and later, and
 * every notification built here posts to that channel id. The public entry point first checks for
 * a sync message, which is forwarded as a data map and never shown. Any other message gets a fresh
 * integer id and is shown with a title and body taken from its notification block or, failing
 * that, from its data entries.
 */
package valmeMex.valmeMex.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.storage.DataNotificationsManager;
import valmeMex.valmeMex.util.Util;

class FirebaseMessageHandler {
    /**
     * Used both to reach system services and to build the notification and its PendingIntent.
     */
    private final Context context;

    private static final String DEFAULT_CHANNEL_ID = "channel";
    private static final String DEFAULT_CHANNEL_USER_VISIBLE_NAME = "Miscellaneous";
    private static final String DEFAULT_CHANNEL_USER_VISIBLE_DESCRIPTION = "AppSheet notifications";

    FirebaseMessageHandler(Context context) {
        this.context = context;

        // Create a default channel for AppSheet notifications. It might be needed since apps targeting
        // Android O are required to create channel and specify the channel in notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later a notification without a registered channel is not shown, so the
            // channel must exist before the first notify; registering the same id again on a later
            // construction does not reset the user's settings for it.
            NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager != null) {
                NotificationChannel defaultChannel = new NotificationChannel(
                        FirebaseMessageHandler.DEFAULT_CHANNEL_ID,
                        FirebaseMessageHandler.DEFAULT_CHANNEL_USER_VISIBLE_NAME,
                        NotificationManager.IMPORTANCE_HIGH);
                defaultChannel.setDescription(FirebaseMessageHandler.DEFAULT_CHANNEL_USER_VISIBLE_DESCRIPTION);
                defaultChannel.enableLights(true);
                defaultChannel.enableVibration(true);
                defaultChannel.setLightColor(Color.BLUE);
                // The first value is the delay before vibrating, then on and off alternate: wait
                // 250 ms, vibrate 250 ms, pause 250 ms, vibrate 250 ms.
                defaultChannel.setVibrationPattern(new long[]{250, 250, 250, 250});
                Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                defaultChannel.setSound(defaultSound, null);
                notificationManager.createNotificationChannel(defaultChannel);
            }
        }
    }

    void handleDisplayPushNotification(RemoteMessage remoteMessage) {
        try {
            // Sync messages return here before an id is taken, so they consume no notification id.
            if(tryHandleSilentNotification(remoteMessage)) return;

            int notificationId = NotificationIdManager.getNextIntegerId(this.context);
            handleDisplayPushNotification(notificationId, remoteMessage);

        } catch(Exception e) {
            // Any failure, whether in the id manager, the sync forward or building the
            // notification, is logged and swallowed so it does not propagate out of the message
            // callback.
            Logger.logDebugException("failed to process remote notification", e);
        }
    }

    private boolean tryHandleSilentNotification(RemoteMessage remoteMessage) {
        // Matches only when the data entry under "name" equals APP_SYNC_REQUIRED; a missing entry
        // compares as not equal, so the message is treated as displayable.
        if(NotificationConstants.Action.APP_SYNC_REQUIRED.equals(remoteMessage.getData().get(NotificationConstants.Intent.EXTRA_NAME))) {
            Map<String, String> dataMap = remoteMessage.getData();
            // The message id is added to the same data map before it is handed on, so listeners
            // receive it alongside the payload.
            dataMap.put("messageId", remoteMessage.getMessageId());
            DataNotificationsManager.getInstance().notifyNotificationReceived(dataMap);
            return true;
        }

        return false;
    }

    private void handleDisplayPushNotification(int notificationId, RemoteMessage remoteMessage) {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Every data entry becomes a string extra on an ACTION_VIEW intent for the app's URI
        // scheme, so whatever handles the tap can read the original payload.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("appsheet://"));
        for(String key : remoteMessage.getData().keySet()) {
            intent.putExtra(key, remoteMessage.getData().get(key));
        }
        // The request code is the current time truncated to int, so notifications posted at
        // different moments get distinct PendingIntents instead of one being reused with the older
        // extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                (int)System.currentTimeMillis(), intent,
                Util.getPendingIntentMutableFlag(false));

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // On O and later the channel governs sound, vibration and lights; the explicit lights,
        // vibration and sound calls repeat the channel values for older releases, where channels
        // do not exist.
        Notification notification = new NotificationCompat.Builder(this.context, FirebaseMessageHandler.DEFAULT_CHANNEL_ID)
                .setContentTitle(getNotificationTitle(remoteMessage))
                .setContentText(getNotificationBody(remoteMessage))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_notif)
                .setColor(ContextCompat.getColor(context, R.color.appsheetLogoColor))
                .setLights(Color.BLUE, 250, 250)
                .setVibrate(new long[]{250, 250, 250, 250})
                .setSound(defaultSoundUri)
                .build();

        try {
            // Posting under an id already in use replaces that notification rather than adding a
            // second one.
            notificationManager.notify(notificationId, notification);
            Logger.logDebug("notifying notification with id: " + notificationId);
        } catch(Exception e) {
            Logger.logDebugException("failed to show notification", e);
        }
    }

    /**
     * Prefers the notification block's title; without one it reads the "title" data entry, and
     * yields null if that is absent too.
     */
    private static String getNotificationTitle(RemoteMessage remoteMessage) {
        return remoteMessage.getNotification() != null
                ? remoteMessage.getNotification().getTitle()
                : remoteMessage.getData().get(ConvertedNotification.TITLE_KEY);
    }

    /**
     * Falls back to the "message" data entry when the message has no notification block.
     */
    private static String getNotificationBody(RemoteMessage remoteMessage) {
        return remoteMessage.getNotification() != null
                ? remoteMessage.getNotification().getBody()
                : remoteMessage.getData().get(ConvertedNotification.MESSAGE_KEY);
    }

    /**
     * Data keys used when a message carries its content as data entries instead of a notification
     * block.
     */
    private static class ConvertedNotification {
        static final String TYPE_KEY = "name";
        static final String MESSAGE_KEY = "message";
        static final String TITLE_KEY = "title";
        static final String APP_GUID_KEY = "appGuid";
        static final String URI_KEY = "uri";
    }
}

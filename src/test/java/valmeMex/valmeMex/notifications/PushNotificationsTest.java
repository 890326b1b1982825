/*
 * Robolectric tests that feed RemoteMessage objects and tokens straight into MessagingService and
 * check the outcome: notifications in the tray, a sync message passed to MainActivity's page as a
 * JavaScript event, and topic subscriptions that wait for a token. Topic calls are checked through
 * messages logged under the valmeMex tag. The page is checked through the script last evaluated on
 * the WebView that is the first child of the activity's content view.
 */
package valmeMex.valmeMex.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.helpers.DiagnosticsHelper;
import valmeMex.valmeMex.storage.FirebaseTokenContainer;

/** Push messages and tokens as the push client hands them to the app's messaging service. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created through its lifecycle once per test instance.
     */
    private final MessagingService service = Robolectric.setupService(MessagingService.class);
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * Pairs up keysAndValues as key, value, key, value into the message data, keeping their order.
     */
    private static RemoteMessage message(String messageId, RemoteMessage.Notification notification, String... keysAndValues) {
        Map<String, String> data = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(data, messageId, notification);
    }

    private static MainActivity startMainActivity() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    @Test
    public void messagesShowTheirNotifications() {
        // m1 carries a notification payload and m2 only data with title and message keys; each
        // yields one notification.
        service.onMessageReceived(message("m1", new RemoteMessage.Notification("Title", "Body"), "appGuid", "guid-1"));
        service.onMessageReceived(message("m2", null, "title", "Data title", "message", "Data text"));

        assertEquals(2, notifications.size());
        // Notification ids follow message order here, so m1 is id 1 and m2 id 2.
        Notification first = notifications.getNotification(1);
        assertEquals("Title", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", first.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_notif, first.getSmallIcon().getResId());
        assertEquals(app.getColor(R.color.appsheetLogoColor), first.color);
        // The appGuid from the message data rides in the content intent's extras under the same
        // key.
        assertEquals("guid-1", shadowOf(first.contentIntent).getSavedIntent().getStringExtra("appGuid"));

        Notification second = notifications.getNotification(2);
        assertEquals("Data title", second.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Data text", second.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void syncMessageReachesThePageInsteadOfTheTray() {
        MainActivity activity = startMainActivity();
        // APP_SYNC_REQUIRED posts no notification; its data plus messageId goes out as JSON inside
        // a single-quoted JavaScript string, so the apostrophe is escaped once and the quotes and
        // backslash are escaped for JSON and then again for the string.
        service.onMessageReceived(message("m3", null, "name", "APP_SYNC_REQUIRED", "tableName", "Bob's \"big\" \\ orders"));

        assertEquals(0, notifications.size());
        assertEquals("window.dispatchEvent(new CustomEvent('nativeDataNotification', {detail: "
                        + "'{\"name\":\"APP_SYNC_REQUIRED\",\"tableName\":\"Bob\\'s \\\\\"big\\\\\" \\\\\\\\ orders\",\"messageId\":\"m3\"}'}));\n",
                lastJavascript(activity));
    }

    private static String lastJavascript(MainActivity activity) {
        // The WebView is taken as the first child of the content view.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0)).getLastEvaluatedJavascript();
    }

    /**
     * Collects topic names from log lines of the form "<action> firebase topic: <topic>", sorted
     * and without duplicates.
     */
    private static Set<String> topicsLogged(String action) {
        Set<String> topics = new TreeSet<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("valmeMex")) {
            if (item.msg.startsWith(action + " firebase topic: ")) {
                topics.add(item.msg.substring(action.length() + " firebase topic: ".length()));
            }
        }
        return topics;
    }

    @Test
    public void topicsWaitForTheToken() {
        // No token is stored yet, so opening the activity subscribes to nothing.
        assertNull(FirebaseTokenContainer.getInstance(app).getToken());
        startMainActivity();
        assertEquals(Set.of(), topicsLogged("subscribed to"));

        // The new token lets the waiting subscriptions through: all, android, ui-YOUR_APP_GUID and
        // whitelabel-test.
        service.onNewToken("token-1");
        assertEquals(new TreeSet<>(List.of("all", "android", "ui-YOUR_APP_GUID", "whitelabel-test")), topicsLogged("subscribed to"));
        FirebaseTopicSubscriber.getInstance().unsubscribeFromTopics(app, List.of("android"));
        assertEquals(Set.of("android"), topicsLogged("unsubscribed from"));
        // The diagnostics token line now shows the token just received.
        assertEquals("Device notification token: token-1", DiagnosticsHelper.getDeviceNotificationTokenString(app));
    }
}

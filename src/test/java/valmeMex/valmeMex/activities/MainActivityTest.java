/*
 * Robolectric tests that start MainActivity from a launcher intent, an install referrer answer, a
 * deep link, an install broadcast and a notification tap. Each then checks the URL the WebView
 * last loaded, the app guid and zone the activity holds, and the ids of the pinned shortcuts.
 * Activities are built through start, which runs the full setup lifecycle, and the loaded URL is
 * read from the WebView's shadow. Tests that expect shortcuts call startServer first, and
 * stopServer shuts that server down after each test.
 */
package valmeMex.valmeMex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Bundle;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;

import valmeMex.valmeMex.BuildConfig;
import valmeMex.valmeMex.TestSupport;
import valmeMex.valmeMex.generic.DrzZone;
import valmeMex.valmeMex.notifications.MessagingService;
import valmeMex.valmeMex.recievers.InstallBroadcastReceiver;
import valmeMex.valmeMex.util.SharedPrefUtils;

/** Every way Android opens an app in MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A fixed guid in the 8-4-4-4-12 hex form, used as the app id that referrers, links,
     * broadcasts and notifications carry; the assertions expect it back verbatim in start URLs and
     * shortcut ids.
     */
    private static final String GUID = "0a1b2c3d-1111-4222-8333-444455556666";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null in tests that never call startServer, which is why stopServer checks it before
     * shutting down.
     */
    private MockWebServer server;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.shutdown();
        }
    }

    /**
     * setup() drives the activity through create, start, post-create and resume, so by return the
     * WebView has already been given its first URL.
     */
    private static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * The shadow keeps only the URL of the last loadUrl call, so a later load replaces what an
     * earlier one left.
     */
    private static String loadedUrl(MainActivity activity) {
        return shadowOf(activity.getWebView()).getLastLoadedUrl();
    }

    private void startServer() throws Exception {
        server = TestSupport.startAppServer(TestSupport.shortcutInfo("https://localhost/icon.png", "Pinned"), TestSupport.png(8));
    }

    /** The ids of the pinned shortcuts, once the background work is done. */
    private String pinnedShortcutIds() throws InterruptedException {
        TestSupport.finishBackgroundWork();
        // Ids are joined by single spaces and the trailing space trimmed, so one pin reads as just
        // its id and no pins as the empty string.
        StringBuilder ids = new StringBuilder();
        for (ShortcutInfo shortcut : app.getSystemService(ShortcutManager.class).getPinnedShortcuts()) {
            ids.append(shortcut.getId()).append(' ');
        }
        return ids.toString().trim();
    }

    @Test
    public void launcherOpensTheWhitelabelApp() {
        MainActivity activity = start(launcher());

        assertEquals("https://" + BuildConfig.W_ASHOST + "/start/" + BuildConfig.W_APPLICATION_GUID, loadedUrl(activity));
        assertEquals(BuildConfig.W_APPLICATION_GUID, activity.currentApp.getGuid());
    }

    /**
     * Builds an InstallReferrerClient that is always ready, connects with OK and returns the given
     * referrer string under install_referrer, then hands it to the activity's
     * InstallReferrerListener.
     */
    private static void answerReferrer(MainActivity activity, String referrer) {
        Bundle bundle = new Bundle();
        bundle.putString("install_referrer", referrer);
        InstallReferrerClient client = new InstallReferrerClient() {
            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void startConnection(InstallReferrerStateListener listener) {
                listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK);
            }

            @Override
            public void endConnection() {
            }

            @Override
            public ReferrerDetails getInstallReferrer() {
                return new ReferrerDetails(bundle);
            }
        };
        // startConnection calls the listener on this thread before returning, so the referrer's
        // effects are visible to the very next assertion.
        client.startConnection(new InstallReferrerListener(activity, client));
    }

    @Test
    public void installReferrerOpensItsAppInItsZone() throws Exception {
        startServer();
        MainActivity activity = start(launcher());
        // Before any referrer answer, the first-launch flag is still set.
        assertTrue(SharedPrefUtils.getInstance().isFirstLaunch());

        // An organic Play referrer and one with an empty utm_source and ashost carry no usable
        // guid: after both, the first-launch flag is cleared, yet the app is still the build-time
        // one.
        answerReferrer(activity, "utm_source=google-play&utm_medium=organic");
        answerReferrer(activity, "utm_source=&ashost=");
        assertFalse(SharedPrefUtils.getInstance().isFirstLaunch());
        assertEquals(BuildConfig.W_APPLICATION_GUID, activity.currentApp.getGuid());

        answerReferrer(activity, "utm_source=" + GUID + "&ashost=eu.appsheet.com");
        assertEquals("https://eu.appsheet.com/start/" + GUID, loadedUrl(activity));
        assertEquals(GUID, activity.currentApp.getGuid());
        assertEquals(DrzZone.EU, activity.currentApp.getDrz());
        assertEquals(GUID + "EU", pinnedShortcutIds());

        // A later launcher start does not keep the referrer's app and loads the build-time URL
        // again.
        assertEquals("https://" + BuildConfig.W_ASHOST + "/start/" + BuildConfig.W_APPLICATION_GUID,
                loadedUrl(start(launcher())));
    }

    @Test
    public void linkOpensItsAppAndAsksForItsShortcutUnlessTold() throws Exception {
        startServer();
        // createShortcut=false keeps the link from pinning anything, while shortcutDrzKey=EU alone
        // picks the eu.appsheet.com host.
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("appsheet://?appId=" + GUID + "&createShortcut=false&shortcutDrzKey=EU")));
        assertEquals("https://eu.appsheet.com/start/" + GUID, loadedUrl(activity));
        assertEquals(DrzZone.EU, activity.currentApp.getDrz());
        assertEquals("", pinnedShortcutIds());

        // Without createShortcut, the same link pins a shortcut whose id is the guid followed by
        // the zone key, here GUID + "EU".
        activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("appsheet://?appId=" + GUID + "&shortcutDrzKey=EU")));
        assertEquals("https://eu.appsheet.com/start/" + GUID, loadedUrl(activity));
        assertEquals(GUID + "EU", pinnedShortcutIds());
    }

    @Test
    public void installBroadcastOpensItsGuidOnly() throws Exception {
        startServer();
        InstallBroadcastReceiver receiver = new InstallBroadcastReceiver();
        Intent broadcast = new Intent("com.android.vending.INSTALL_REFERRER");
        // Exactly one registered receiver must handle the INSTALL_REFERRER action; otherwise the
        // broadcast would not reach the app.
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(broadcast, 0).size());

        // A referrer that is not a guid and an empty one start no activity and leave the
        // first-launch flag set; the second call copies the intent and overwrites its referrer
        // extra.
        receiver.onReceive(app, broadcast.putExtra("referrer", "not-a-guid"));
        receiver.onReceive(app, new Intent(broadcast).putExtra("referrer", ""));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(SharedPrefUtils.getInstance().isFirstLaunch());

        // A guid referrer clears the flag, pins a shortcut whose id is the bare guid, and starts
        // an activity with the guid in its appid extra.
        receiver.onReceive(app, new Intent(broadcast).putExtra("referrer", GUID));
        assertFalse(SharedPrefUtils.getInstance().isFirstLaunch());
        assertEquals(GUID, pinnedShortcutIds());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(GUID, started.getStringExtra("appid"));
        MainActivity activity = start(started);
        assertEquals("https://www.appsheet.com/start/" + GUID, loadedUrl(activity));
        assertEquals(DrzZone.GLOBAL, activity.currentApp.getDrz());
    }

    @Test
    public void notificationTapOpensItsAppInItsZone() {
        Map<String, String> data = new HashMap<>();
        data.put("appGuid", GUID);
        data.put("ashost", "eu.appsheet.com");
        // The message carries guid and host in its data and a title/body notification payload, as
        // the push client would hand it over.
        Robolectric.setupService(MessagingService.class)
                .onMessageReceived(new RemoteMessage(data, "m1", new RemoteMessage.Notification("Title", "Body")));
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        // The intent saved inside the notification's PendingIntent is what a tap fires, and it
        // must resolve to MainActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);

        MainActivity activity = start(tap);
        assertEquals("https://eu.appsheet.com/start/" + GUID, loadedUrl(activity));
        assertEquals(GUID, activity.currentApp.getGuid());
    }
}

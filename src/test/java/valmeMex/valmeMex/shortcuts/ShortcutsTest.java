/*
 * Checks, under Robolectric, how shortcuts are built from the shortcut info and icon that a
 * MockWebServer serves through TestSupport. Each test stores its server in the shared field so the
 * @After method can shut it down. Tests that request a pin wait on
 * TestSupport.finishBackgroundWork before asserting. The dynamic-shortcut test polls instead,
 * because opening apps updates the list without that call.
 */
package valmeMex.valmeMex.shortcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.ConnectivityManager;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import valmeMex.valmeMex.TestSupport;
import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.generic.DrzZone;

/** Homescreen shortcuts and the recent apps' dynamic shortcuts, from the app server's info. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShortcutsTest {
    /**
     * Pinned and GLOBAL dynamic shortcuts use this guid as their id. The EU zone appends "EU" to
     * it.
     */
    private static final String GUID = "0a1b2c3d-1111-4222-8333-444455556666";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShortcutManager shortcutManager = app.getSystemService(ShortcutManager.class);
    private MockWebServer server;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.shutdown();
        }
    }

    /**
     * Used both to launch MainActivity and as the intent data that a shortcut is expected to
     * carry, so the two must match exactly. For example, DrzZone.EU gives shortcutDrzKey=EU.
     */
    private static Uri appUri(String guid, DrzZone drz) {
        return Uri.parse("appsheet://?appId=" + guid + "&createShortcut=false&shortcutDrzKey=" + drz.name());
    }

    /** The text of the last toast that one shortcut request shows. */
    private String toastFor(String shortcutInfoJson, byte[] icon) throws Exception {
        // Each call starts a fresh server and shuts it down at the end, so every case in a test
        // sees only its own response.
        server = TestSupport.startAppServer(shortcutInfoJson, icon);
        // Clearing the shadow's record first means the latest toast, and the toast count, cover
        // this one request only.
        ShadowToast.reset();
        HomescreenShortcutManager.createHomescreenShortcutWithToast(app, new GuidDrzPair(GUID, DrzZone.GLOBAL));
        TestSupport.finishBackgroundWork();
        server.shutdown();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void pinnedShortcutHasItsNameUriAndIcon() throws Exception {
        server = TestSupport.startAppServer(TestSupport.shortcutInfo("https://localhost/icon.png", "Sales"), TestSupport.png(64));
        HomescreenShortcutManager.createHomescreenShortcutWithToast(app, new GuidDrzPair(GUID, DrzZone.GLOBAL));
        TestSupport.finishBackgroundWork();

        // The first request must be the info lookup, keyed by appGuid, with the server reached
        // under the Host localhost.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/shortcutinfo?appGuid=" + GUID, request.getPath());
        assertEquals("localhost", request.getHeader("Host"));
        ShortcutInfo pinned = shortcutManager.getPinnedShortcuts().get(0);
        assertEquals(GUID, pinned.getId());
        assertEquals("Sales", pinned.getShortLabel().toString());
        assertEquals(appUri(GUID, DrzZone.GLOBAL), pinned.getIntent().getData());
        // The served PNG is 64 pixels wide, so these checks show the icon is rescaled to 192 by
        // 192.
        assertEquals(192, pinned.getIcon().getBitmap().getWidth());
        assertEquals(192, pinned.getIcon().getBitmap().getHeight());
    }

    @Test
    public void eachFailureShowsItsToast() throws Exception {
        String info = TestSupport.shortcutInfo("https://localhost/icon.png", "Sales");
        byte[] icon = TestSupport.png(64);
        // Info with a name but no icon URL.
        assertEquals("App icon is missing. Can't create shortcut.", toastFor("{\"HomescreenAppName\":\"Sales\"}", icon));
        // An http icon URL is refused on its scheme.
        assertEquals("Failed to download app icon (http:// images are not allowed, use https://). Can't create shortcut.",
                toastFor(TestSupport.shortcutInfo("http://localhost/icon.png", "Sales"), icon));
        // The server returns bytes that are not an image.
        assertEquals("Failed to create shortcut. App icon might be missing or incompatible.",
                toastFor(info, "no image".getBytes()));

        // From here pinning stays unsupported for the rest of the test, including the offline case
        // below.
        shadowOf(shortcutManager).setIsRequestPinShortcutSupported(false);
        assertEquals("cannot pin shortcuts", toastFor(info, icon));
        // Two toasts for this one request: the generic message is the latest, and the launcher
        // message was shown earlier.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast("Your launcher does not support pinned shortcuts"));

        // With no active network and pinning still disabled, the offline message is the latest
        // toast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("Offline. Can't create shortcut.", toastFor(info, icon));
    }

    /** The dynamic shortcuts' ids, by rank: the order in which their apps were opened. */
    private List<String> dynamicShortcutIds() {
        List<ShortcutInfo> shortcuts = new ArrayList<>(shortcutManager.getDynamicShortcuts());
        // getDynamicShortcuts is not in opening order, so rank restores that order.
        shortcuts.sort(Comparator.comparingInt(ShortcutInfo::getRank));
        List<String> ids = new ArrayList<>();
        for (ShortcutInfo shortcut : shortcuts) {
            ids.add(shortcut.getId());
        }
        return ids;
    }

    private void awaitDynamicShortcutIds(List<String> ids) throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds. On timeout, the final assertEquals reports the
        // list actually found.
        long end = System.currentTimeMillis() + 10000;
        while (!dynamicShortcutIds().equals(ids) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(ids, dynamicShortcutIds());
    }

    @Test
    public void recentAppsKeepTheNewestThree() throws Exception {
        server = TestSupport.startAppServer(TestSupport.shortcutInfo("https://localhost/icon.png", "Sales"), TestSupport.png(8));
        // Robolectric lists dynamic shortcuts in the HashMap order of their ids, not in the order
        // that these apps are opened.
        String a = "4eb2d684-51dc-42e8-801d-a4afc7712fa1";
        String b = "4efa0f03-ea0f-4373-a3e3-d6665d6fa0dc";
        String c = "14a7e8ff-c936-444e-a0db-f02b6d6edbc3";
        String d = "a2528294-587c-4a7b-bf1f-bf1c97e0105c";
        String e = "0009c310-ba3d-487b-b0be-aef68e53551c";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, appUri(a, DrzZone.GLOBAL))).setup().get();
        awaitDynamicShortcutIds(List.of(a));
        activity.startApp(b, DrzZone.GLOBAL);
        awaitDynamicShortcutIds(List.of(a, b));
        activity.startApp(c, DrzZone.GLOBAL);
        awaitDynamicShortcutIds(List.of(a, b, c));
        activity.startApp(d, DrzZone.EU);
        // A fourth app drops the oldest, a. The EU zone makes d's id d + "EU".
        awaitDynamicShortcutIds(List.of(b, c, d + "EU"));
        activity.startApp(e, DrzZone.GLOBAL);
        // e pushes out b, leaving the newest three.
        awaitDynamicShortcutIds(List.of(c, d + "EU", e));

        // The requests made so far, to show that the next two opens add none.
        int requests = server.getRequestCount();
        activity.startApp(c, DrzZone.GLOBAL);
        // Opening this guid makes no info request and adds no shortcut.
        activity.startApp("YOUR_APP_GALLERY_GUID", DrzZone.GLOBAL);
        assertEquals(requests, server.getRequestCount());
        assertEquals(List.of(c, d + "EU", e), dynamicShortcutIds());
    }

    @Test
    public void renamedEuShortcutIsRecreatedForItsGuid() throws Exception {
        server = TestSupport.startAppServer(TestSupport.shortcutInfo("https://localhost/icon.png", "New name"), TestSupport.png(8));
        // A dynamic shortcut for the EU id under an outdated label, which the pin request below
        // should replace.
        shortcutManager.setDynamicShortcuts(List.of(new ShortcutInfo.Builder(app, GUID + "EU")
                .setShortLabel("Old name")
                .setIntent(new Intent(Intent.ACTION_VIEW, appUri(GUID, DrzZone.EU)))
                .build()));

        HomescreenShortcutManager.createHomescreenShortcutWithToast(app, new GuidDrzPair(GUID, DrzZone.EU));
        TestSupport.finishBackgroundWork();
        // Once the background work is done, no dynamic shortcut remains.
        assertEquals(List.of(), dynamicShortcutIds());

        // The pin's info request, then the recreated shortcut's, both for the guid on the EU server.
        List<String> infoRequests = new ArrayList<>();
        // Takes at most four requests, skipping any whose path is outside /api/ (such as
        // /icon.png). It stops as soon as two info requests are found.
        for (int i = 0; i < 4 && infoRequests.size() < 2; i++) {
            RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
            if (request.getPath().startsWith("/api/")) {
                infoRequests.add(request.getHeader("Host") + request.getPath());
            }
        }
        // Both lookups must go to the EU host for the same guid.
        String expected = "eu.appsheet.com/api/shortcutinfo?appGuid=" + GUID;
        assertEquals(List.of(expected, expected), infoRequests);
    }
}

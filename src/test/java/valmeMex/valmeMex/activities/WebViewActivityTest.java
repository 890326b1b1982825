/*
 * Robolectric tests that build MainActivity from a launcher intent and check what the WebView and
 * its chrome client give the page. They cover WebView settings, geolocation and microphone
 * permission requests and their answers, full-screen custom views, JavaScript events for low
 * memory and caching progress, activity results under a locked orientation, and Stetho dumpapp
 * commands. Each test takes its activity from the controller field, which it also uses to pause
 * and resume. Results are read from the WebView's shadow: the last evaluated script, the chrome
 * client and the reload count.
 */
package valmeMex.valmeMex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;

import com.facebook.stetho.dumpapp.DumperContext;

import org.apache.commons.cli.BasicParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.data.CachingProgressInfo;
import valmeMex.valmeMex.debug.JavascriptInterfaceDumpAppPlugin;
import valmeMex.valmeMex.debug.PageDumpAppPlugin;

/** What WebViewActivity and BaseActivity give the page, as MainActivity joins them. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * JUnit makes a new test-class instance per test, so each test gets its own controller and
     * activity.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

    private String lastJavascript(MainActivity activity) {
        return shadowOf(activity.getWebView()).getLastEvaluatedJavascript();
    }

    private WebChromeClient chromeClient(MainActivity activity) {
        return shadowOf(activity.getWebView()).getWebChromeClient();
    }

    @Test
    public void permissionsAreAskedForAndAnswered() {
        MainActivity activity = controller.setup().get();
        assertTrue(activity.getWebView().getSettings().getJavaScriptEnabled());
        assertTrue(activity.getWebView().getSettings().getDomStorageEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.getWebView().getSettings().getMixedContentMode());
        List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback geolocation = (origin, allow, retain) -> answers.add(origin + " " + allow);

        // Without the permission, a geolocation prompt requests ACCESS_FINE_LOCATION, and the
        // callback is answered false once the denied result comes back.
        chromeClient(activity).onGeolocationPermissionsShowPrompt("https://a", geolocation);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(WebViewActivity.ACCESS_FINE_LOCATION_REQUEST_CODE,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        // Once granted, the next prompt is answered true without a request result being passed in.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        chromeClient(activity).onGeolocationPermissionsShowPrompt("https://b", geolocation);
        assertEquals(List.of("https://a false", "https://b true"), answers);

        // Where Android asks for a rationale, the dialog comes before the request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        ((MainActivity.PageInterface) activity.getJavascriptInterface()).startSpeechRecognition("{\"callback\":\"cb\"}");
        // The last request is still the location one, because the rationale dialog holds the
        // microphone request back until its positive button is clicked.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.permission_not_granted_dialog_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.record_audio_permission_rationale), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work posted by the click, so the RECORD_AUDIO request has
        // been made before it is read.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Answering with the request's own code and DENIED fails the waiting session, so the
        // page's callback gets null with done true.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("cb(null, true)", lastJavascript(activity));
    }

    @Test
    public void customViewShowsOverTheDecorAndHides() {
        MainActivity activity = controller.setup().get();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View video = new View(activity);
        List<String> hidden = new ArrayList<>();

        // The custom view is added straight to the decor view, over the WebView; hiding removes it
        // and runs the callback once.
        chromeClient(activity).onShowCustomView(video, () -> hidden.add("hidden"));
        assertSame(decor, video.getParent());
        chromeClient(activity).onHideCustomView();
        assertNull(video.getParent());
        assertEquals(List.of("hidden"), hidden);
    }

    @Test
    public void lowMemoryAndCachingProgressReachThePage() {
        MainActivity activity = controller.setup().get();

        activity.onLowMemory();
        // Compared after trimming, so whitespace around the script does not matter; the event name
        // and detail text are fixed.
        assertEquals("window.dispatchEvent(new CustomEvent('nativeLowMemory', {detail: 'LOW MEMORY'}));", lastJavascript(activity).trim());

        // CachingProgressInfo(10, 4, 1) becomes total 10, completed 4, failed 1 in the JSON, and
        // the try/catch makes the script raise nothing on a page without JeeneeBrowserAPI.
        activity.sendCachingProgress(new CachingProgressInfo(10, 4, 1));
        assertEquals("try{JeeneeBrowserAPI.offlineProgressChanged({\"total\":10,\"completed\":4,\"failed\":1})}catch(e){}",
                lastJavascript(activity));
    }

    @Test
    @Config(qualifiers = "land")
    public void activityResultReachesItsHandlerWhileSamsungOrientationIsLocked() {
        // Set before setup so the activity sees a samsung device from the start, under the
        // landscape qualifier set on this test.
        ShadowBuild.setManufacturer("samsung");
        MainActivity activity = controller.setup().get();
        List<Integer> results = new ArrayList<>();
        activity.addOnActivityResultHandler(7, (resultCode, data) -> results.add(resultCode));

        // Starting for a result locks the requested orientation to the current one, landscape
        // here.
        activity.startActivityForResult(new Intent(Intent.ACTION_PICK), 7, null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // The result arrives between pause and resume; the handler for code 7 must get RESULT_OK,
        // and the lock must go back to UNSPECIFIED.
        controller.pause();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        controller.resume();
        assertEquals(Collections.singletonList(Activity.RESULT_OK), results);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    /**
     * Builds a dumpapp context on the process's standard streams with the given words as its
     * arguments.
     */
    private static DumperContext dumpapp(String... args) {
        return new DumperContext(System.in, System.out, System.err, new BasicParser(), List.of(args));
    }

    @Test
    public void dumpappCommandsReachThePage() throws Exception {
        MainActivity activity = controller.setup().get();

        // The two arguments are joined with one space and evaluated as a single script.
        JavascriptInterfaceDumpAppPlugin.getInstance().dump(dumpapp("alert(1);", "reload();"));
        assertEquals("alert(1); reload();", lastJavascript(activity));

        PageDumpAppPlugin.getInstance().dump(dumpapp("reload"));
        // The looper is idled before counting, so a reload run from posted main-thread work is
        // counted.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(1, shadowOf(activity.getWebView()).getReloadInvocations());
    }
}

/*
 * Hosts one WebView that loads an app's start page and picks the app from the launching intent: a
 * link in the app's URL scheme with an appId, an "appid" extra, a notification's app guid, an
 * install referrer query on first launch, or else the current app. The page calls PageInterface to
 * start and stop speech recognition, and results come back as calls to the JavaScript function
 * named in the request. Silent push data reaches the page as a window event.
 */
package valmeMex.valmeMex.activities;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.android.installreferrer.api.InstallReferrerClient;

import org.json.JSONObject;

import java.util.Collections;

import valmeMex.valmeMex.BuildConfig;
import valmeMex.valmeMex.R;
import valmeMex.valmeMex.SpeechRecognition.SpeechRecognitionManager;
import valmeMex.valmeMex.data.SpeechRecognitionArgs;
import valmeMex.valmeMex.generic.AppSettings;
import valmeMex.valmeMex.generic.DrzZone;
import valmeMex.valmeMex.generic.Status;
import valmeMex.valmeMex.notifications.FirebaseTopicSubscriber;
import valmeMex.valmeMex.notifications.NotificationConstants;
import valmeMex.valmeMex.shortcuts.DynanmicShortcutsManager;
import valmeMex.valmeMex.shortcuts.GuidDrzPair;
import valmeMex.valmeMex.shortcuts.HomescreenShortcutManager;
import valmeMex.valmeMex.storage.DataNotificationsManager;
import valmeMex.valmeMex.util.SharedPrefUtils;

/**
 * The start: one WebView that opens the app that the launcher, a shortcut or link, the install
 * referrer or a notification asks for.
 */
public class MainActivity extends WebViewActivity {
    private static final String JAVASCRIPT_INTERFACE_NAME = "AndroidNative";
    private static final String DATA_NOTIFICATION_EVENT_NAME = "nativeDataNotification";
    private static final int RECORD_AUDIO_REQUEST_CODE = 2;
    private static final String START_PATH = "/start/";
    private static final String APP_ID_EXTRA = "appid";
    private static final String APP_ID_PARAMETER = "appId";
    private static final String DRZ_PARAMETER = "shortcutDrzKey";
    private static final String CREATE_SHORTCUT_PARAMETER = "createShortcut";
    private static final String ASHOST_PROPERTY = "ashost";

    /**
     * Set from build config in a white-label build, else to the default app; each startApp call
     * replaces it, and openApp's last branch reopens it.
     */
    AppSettings currentApp = BuildConfig.W_IS_WHITELABEL
            ? new AppSettings(BuildConfig.W_APPLICATION_GUID, DrzZone.fromHostUrl(BuildConfig.W_ASHOST))
            : AppSettings.getDefaultApp();

    private WebView webView;

    /**
     * The app server's base URL; the JVM system property "ashost" points it elsewhere.
     */
    public static String getAppSheetHost() {
        return System.getProperty(ASHOST_PROPERTY, "https://" + BuildConfig.W_ASHOST + "/");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // WebViewActivity adds the JavaScript interface to the WebView in its onCreate.
        webView = new WebView(this);
        // Runs after webView is assigned, so the base class gets a WebView and not null from
        // getWebView.
        super.onCreate(savedInstanceState);
        setContentView(webView);
        setupWebView();
        setAllowCustomViews(true);

        FirebaseTopicSubscriber.getInstance().subscribeToDefaultTopics(this);
        // The JSON goes into the single-quoted detail of dispatch_event.js.
        DataNotificationsManager.getInstance().setListener(data -> dispatchWindowEvent(DATA_NOTIFICATION_EVENT_NAME,
                new JSONObject(data).toString().replace("\\", "\\\\").replace("'", "\\'")));

        openApp(getIntent());
    }

    private void openApp(Intent intent) {
        Uri uri = intent.getData();
        String notificationAppGuid = intent.getStringExtra(NotificationConstants.Intent.EXTRA_APP_GUID);
        // The checks run in this order, so a link wins over extras and a notification. A link
        // needs the app's own scheme and an appId; one without appId falls through to the next
        // branch.
        if (uri != null && getString(R.string.url_scheme).equals(uri.getScheme()) && uri.getQueryParameter(APP_ID_PARAMETER) != null) {
            GuidDrzPair app = new GuidDrzPair(uri.getQueryParameter(APP_ID_PARAMETER), DrzZone.fromString(uri.getQueryParameter(DRZ_PARAMETER)));
            // Only the exact value "false" skips the home-screen shortcut:
            // ?appId=a&createShortcut=false opens a without one, while a missing or other value
            // creates it.
            if (!"false".equals(uri.getQueryParameter(CREATE_SHORTCUT_PARAMETER))) {
                HomescreenShortcutManager.createHomescreenShortcutWithToast(this, app);
            }
            startApp(app.appGuid, app.drzZone);
        } else if (intent.hasExtra(APP_ID_EXTRA)) {
            // The extra is spelled appid, unlike the link's appId, and always opens the global
            // zone.
            startApp(intent.getStringExtra(APP_ID_EXTRA), DrzZone.GLOBAL);
        } else if (notificationAppGuid != null) {
            // The zone comes from the host URL that the notification carried.
            startApp(notificationAppGuid, DrzZone.fromHostUrl(intent.getStringExtra(NotificationConstants.Intent.EXTRA_AS_HOST)));
        } else if (SharedPrefUtils.getInstance().isFirstLaunch()) {
            InstallReferrerClient client = InstallReferrerClient.newBuilder(this).build();
            client.startConnection(new InstallReferrerListener(this, client));
        } else {
            startApp(currentApp.getGuid(), currentApp.getDrz());
        }
    }

    public void startApp(String guid, DrzZone drz) {
        currentApp = new AppSettings(guid, drz);
        webView.loadUrl(drz.getHost() + START_PATH + guid);
        DynanmicShortcutsManager.createDynamicShortcut(this, new GuidDrzPair(guid, drz));
    }

    @Override
    protected WebView getWebView() {
        return webView;
    }

    @Override
    protected Object getJavascriptInterface() {
        return new PageInterface();
    }

    @Override
    protected String getJavascriptInterfaceName() {
        return JAVASCRIPT_INTERFACE_NAME;
    }

    /**
     * What the page calls; each method runs its work on the UI thread.
     */
    class PageInterface {
        @JavascriptInterface
        public void startSpeechRecognition(String argsJson) {
            SpeechRecognitionArgs args = new SpeechRecognitionArgs(argsJson);
            runOnUiThread(() -> explicitlyRequestPermission(Collections.singletonList(Manifest.permission.RECORD_AUDIO),
                    RECORD_AUDIO_REQUEST_CODE,
                    (permissionResults, overallResult) -> {
                        if (overallResult == Status.Success) {
                            SpeechRecognitionManager.getInstance().startSpeechRecognition(args, new PageSpeechRecognitionListener(args));
                        } else {
                            callSpeechCallback(args, null, true);
                        }
                    },
                    getString(R.string.record_audio_permission_rationale)));
        }

        @JavascriptInterface
        public void stopSpeechRecognition() {
            runOnUiThread(() -> SpeechRecognitionManager.getInstance().stopSpeechRecognition());
        }
    }

    private void callSpeechCallback(SpeechRecognitionArgs args, String text, boolean isFinal) {
        // The callback name is inserted as given, and the text is JSON-quoted: cb and He said "hi"
        // give cb("He said \"hi\"", true), while null text gives cb(null, true).
        executeJavascript(args.callback + "(" + (text == null ? "null" : JSONObject.quote(text)) + ", " + isFinal + ")");
    }

    private class PageSpeechRecognitionListener implements SpeechRecognitionManager.SpeechRecognitionListener {
        private final SpeechRecognitionArgs args;

        PageSpeechRecognitionListener(SpeechRecognitionArgs args) {
            this.args = args;
        }

        @Override
        public void onSpeechResult(String text) {
            callSpeechCallback(args, text, true);
        }

        @Override
        public void onSpeechFailure(String message) {
            // The failure message is dropped; the page sees the same null final call as for a
            // refused permission.
            callSpeechCallback(args, null, true);
        }

        @Override
        public void onPartialResult(String text) {
            callSpeechCallback(args, text, false);
        }

        @Override
        public void onSpeechRecognitionEnded() {
            runOnUiThread(() -> SpeechRecognitionManager.getInstance().stopSpeechRecognition());
        }

        @Override
        public void onVolumeChanged(float vol) {
            // Called only when the page passed a volume callback; a volume of 3.5 runs cb(3.5).
            if (args.hasVolumeChangedCallback()) {
                executeJavascript(args.volumeChangedCallback + "(" + vol + ")");
            }
        }
    }
}

/*
 * Abstract base for activities built around one WebView, adding a page-side event channel and
 * WebView setup on top of BaseActivity. Subclasses provide the WebView and an optional JavaScript
 * interface object and name. onCreate loads an event-dispatch script template from assets and
 * registers the interface. dispatchWindowEvent and sendCachingProgress build JavaScript strings
 * that executeJavascript runs on the UI thread. The chrome client installed by setupWebView routes
 * geolocation prompts through BaseActivity's permission flow and, when allowed, shows
 * page-requested custom views full screen.
 */
package valmeMex.valmeMex.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import org.apache.commons.io.IOUtils;

import valmeMex.valmeMex.data.CachingProgressInfo;
import valmeMex.valmeMex.debug.JavascriptInterfaceDumpAppPlugin;
import valmeMex.valmeMex.debug.PageDumpAppPlugin;
import valmeMex.valmeMex.generic.PermissionResultCallback;
import valmeMex.valmeMex.generic.Status;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.util.Util;
import valmeMex.valmeMex.web.BaseWebChromeClient;

public abstract class WebViewActivity extends BaseActivity {
    /**
     * Request code under which the geolocation prompt's permission callback is registered in
     * BaseActivity.
     */
    protected static final int ACCESS_FINE_LOCATION_REQUEST_CODE = 1;

    private static final String CACHE_PROGRESS_METHOD_NAME = "JeeneeBrowserAPI.offlineProgressChanged";
    /**
     * Placeholders in the asset script that are replaced by the event name and the event detail.
     */
    private static final String DISPATCH_EVENT_TYPE = "{type}";
    private static final String DISPATCH_EVENT_DETAIL = "{detail}";
    private static final String DISPATCH_EVENT_JAVASCRIPT_ASSET_FILE_NAME = "dispatch_event.js";
    protected static final String LOW_MEMORY_FUNCTION_NAME = "nativeLowMemory";
    protected static final String CACHING_PROGRESS_EVENT_NAME = "nativeCacheProgress";
    protected static final String CACHING_COMPLETE_EVENT_NAME = "nativeCacheComplete";

    /**
     * Script template read once in onCreate; it stays null if the asset could not be read.
     */
    private String dispatchEventJavascript;

    private boolean allowCustomViews = false;

    protected abstract WebView getWebView();

    protected abstract Object getJavascriptInterface();

    protected abstract String getJavascriptInterfaceName();

    /**
     * Try-with-resources closes the asset stream even if reading fails; the IOException goes up to
     * onCreate.
     */
    private void loadDispatchEventJavascript(Context context) throws IOException {
        try (InputStream asset = context.getAssets().open(DISPATCH_EVENT_JAVASCRIPT_ASSET_FILE_NAME)) {
            dispatchEventJavascript = IOUtils.toString(asset);
        }
    }

    protected void dispatchWindowEvent(String eventName, String eventDetail) {
        // String.replace swaps every occurrence of each placeholder, so the template may use the
        // name or the detail more than once. Example: sendLowMemoryWarning fills {type} with
        // nativeLowMemory and {detail} with LOW MEMORY.
        String javascript = Util.notNull(dispatchEventJavascript)
                .replace(DISPATCH_EVENT_TYPE, Util.notNull(eventName))
                .replace(DISPATCH_EVENT_DETAIL, Util.notNull(eventDetail));
        executeJavascript(javascript, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing or unreadable asset is only logged, and the activity still finishes creating.
        try {
            loadDispatchEventJavascript(this);
        } catch (Exception e) {
            Logger.logDebugException("failed to load event dispatcher javascript", e);
        }

        Object jsInterface = getJavascriptInterface();
        // The interface is registered only when both the object and its name are non-null; in that
        // case getWebView must already return the view at this point.
        if (jsInterface != null) {
            String jsInterfaceName = getJavascriptInterfaceName();
            if (jsInterfaceName != null) {
                safelyAddJavascriptInterface(jsInterface, jsInterfaceName);
            }
        }
    }

    protected void reload() {
        getWebView().reload();
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void setupWebView() {
        WebView webView = getWebView();
        makeWebViewDebuggableIfDebugBuild();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // This client handles geolocation prompts and full-screen custom views; see the inner
        // class below.
        webView.setWebChromeClient(new WebViewActivityWebChromeClient());
        // HTTP subresources are refused on HTTPS pages.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }

    /**
     * getWebView is read on the calling thread, but evaluation is posted to the UI thread because
     * WebView must be used from it. Errors are logged rather than thrown, and callback may be
     * null.
     */
    protected void executeJavascript(String javascript, ValueCallback<String> callback) {
        final WebView webView = getWebView();
        runOnUiThread(() -> {
            try {
                webView.evaluateJavascript(javascript, callback);
            } catch (Exception e) {
                Logger.logDebugException("failed to execute js:\n" + javascript, e);
            }
        });
    }

    protected void executeJavascript(String javascript) {
        executeJavascript(javascript, null);
    }

    /**
     * Checks the debuggable flag of the installed app, so this path turns on web contents
     * debugging only for debuggable builds.
     */
    protected void makeWebViewDebuggableIfDebugBuild() {
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            makeWebViewDebuggable();
        }
    }

    protected final void makeWebViewDebuggable() {
        // This is a static switch, so it affects every WebView in the process, not only this
        // activity's.
        WebView.setWebContentsDebuggingEnabled(true);
    }

    @SuppressLint("AddJavascriptInterface")
    private void safelyAddJavascriptInterface(Object object, String name) {
        getWebView().addJavascriptInterface(object, name);
    }

    /**
     * While this is false, both custom-view callbacks return at once and page requests for
     * full-screen views are ignored.
     */
    protected void setAllowCustomViews(boolean allowCustomViews) {
        this.allowCustomViews = allowCustomViews;
    }

    protected class WebViewActivityWebChromeClient extends BaseWebChromeClient {

        /**
         * State saved when a custom view is shown and restored when it is hidden.
         */
        private View customView;
        private int originalSystemUiVisibility;
        private int originalOrientation;
        private WebChromeClient.CustomViewCallback customViewCallback;

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            explicitlyRequestPermission(Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION),
                    ACCESS_FINE_LOCATION_REQUEST_CODE, new PermissionResultCallback() {
                        @Override
                        public void onPermissionResult(int[] permissionResults, Status overallResult) {
                            // Only Success counts as a grant. The same flag is passed as retain,
                            // so a grant is remembered for the origin and a denial is not.
                            boolean granted = Status.Success.equals(overallResult);
                            callback.invoke(origin, granted, granted);
                        }
                    });
        }


        @Override
        public void onHideCustomView() {
            if (!allowCustomViews) {
                return;
            }
            // Custom views are attached to the decor view, so nothing happens if it is not a
            // ViewGroup.
            if (!(getWindow().getDecorView() instanceof ViewGroup)) {
                return;
            }

            ViewGroup viewGroup = ((ViewGroup) getWindow().getDecorView());

            // Undoes onShowCustomView: it drops the view, restores the saved UI flags and
            // orientation, then tells the page the view is gone.
            viewGroup.removeView(customView);
            customView = null;
            viewGroup.setSystemUiVisibility(originalSystemUiVisibility);
            setRequestedOrientation(originalOrientation);
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            if (!allowCustomViews) {
                return;
            }

            if (!(getWindow().getDecorView() instanceof ViewGroup)) {
                return;
            }

            ViewGroup viewGroup = ((ViewGroup) getWindow().getDecorView());
            // A second show while a view is already up hides the current view and returns without
            // adding the new one.
            if (customView != null) {
                onHideCustomView();
                return;
            }
            customView = view;
            // These are saved before anything changes so that onHideCustomView can restore them.
            originalSystemUiVisibility = viewGroup.getSystemUiVisibility();
            originalOrientation = getRequestedOrientation();
            customViewCallback = callback;
            viewGroup.addView(customView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Immersive full screen hides the status and navigation bars while laying out as if
            // they were absent.
            viewGroup.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }

    protected final void sendLowMemoryWarning() {
        dispatchWindowEvent(LOW_MEMORY_FUNCTION_NAME, "LOW MEMORY");
    }

    protected final void sendCachingProgress(CachingProgressInfo progressInfo) {
        // The page function is wrapped in try/catch so a page without it raises no script error;
        // progressInfo.toJSON() is inserted literally as the argument.
        executeJavascript(surroundWithTryCatch(CACHE_PROGRESS_METHOD_NAME + "(" + progressInfo.toJSON() + ")"), null);
    }

    private String surroundWithTryCatch(String javascript) {
        return "try{" + javascript + "}catch(e){}";
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        sendLowMemoryWarning();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-registered on every start, pointing the debug plugins at this activity's WebView.
        JavascriptInterfaceDumpAppPlugin.getInstance().initializeInterface((str) -> executeJavascript(str, null));

        PageDumpAppPlugin.getInstance().setOnReloadCommandListener(new PageDumpAppPlugin.OnReloadCommand() {
            @Override
            public void onReload() {
                // The reload is posted to the UI thread because WebView calls belong there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reload();
                    }
                });
            }
        });
    }
}

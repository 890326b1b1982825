/*
 * Creates a launcher home-screen shortcut for an app identified by a GuidDrzPair. The public entry
 * point hands the work to a background thread. There it checks connectivity, fetches the shortcut
 * name and icon URL from the service for the pair's zone, downloads and decodes the icon, and
 * resizes it. It then pins the shortcut through ShortcutManager on Android O and later, or through
 * a launcher install broadcast on older versions. Success and failure are reported through the
 * callbacks, which show toasts.
 */
package valmeMex.valmeMex.shortcuts;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.RequiresApi;

import okhttp3.Response;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.data.AppSheetShortcutInfo;
import valmeMex.valmeMex.generic.RunnableWithParam;
import valmeMex.valmeMex.helpers.CrashlyticsHelper;
import valmeMex.valmeMex.helpers.FileDownloader;
import valmeMex.valmeMex.helpers.GenericBackgroundThread;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.Toaster;
import valmeMex.valmeMex.services.Services;
import valmeMex.valmeMex.util.BitmapUtil;
import valmeMex.valmeMex.util.RunnableEx;
import valmeMex.valmeMex.util.Util;

public final class HomescreenShortcutManager
{
    /**
     * Width and height in pixels that every decoded icon is resized to before it goes to the
     * launcher.
     */
    private static final int DEFAULT_ICON_SIZE = 192;

    private HomescreenShortcutManager()
    {
    }

    /**
     * On O and later no success toast is shown, so only failures are reported there. A failure
     * shows the exception's message, or a generic connectivity hint when the parameter is null.
     */
    public static void createHomescreenShortcutWithToast(final Context context, final GuidDrzPair guidDrzPair)
    {
        createHomescreenShortcut(
            context,
            guidDrzPair,
            // onSuccess callback
            new Runnable()
            {
                @Override
                public void run()
                {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    {
                        Toaster.displayToast("Successfully created shortcut");
                    }
                }
            },
            // onFailure callback
            new RunnableWithParam<Exception>()
            {
                @Override
                public void run()
                {
                    String message = mParam != null ? mParam.getMessage()
                        : "Failed to create shortcut.\nMake sure device has internet connectivity.";

                    Toaster.displayLongToast(message);
                }
            });
    }

    private static void createHomescreenShortcut(
        final Context context,
        final GuidDrzPair guidDrzPair,
        final Runnable onSuccess,
        final RunnableWithParam<Exception> onFailure)
    {
        // The work makes blocking network and decode calls, so it runs on the shared background
        // thread rather than the caller's thread.
        GenericBackgroundThread.getInstance().postWork(new RunnableEx()
        {
            @Override
            public void run() throws Exception
            {
                createHomeScreenShortcut(guidDrzPair, context, onSuccess, onFailure);
            }
        });
    }

    private static void createHomescreenShortcut(Context context, String homescreenAppName, GuidDrzPair guidDrzPair, Bitmap icon)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            createHomescreenShortcutOreoVersion(context, homescreenAppName, guidDrzPair, icon);
        }
        else
        {
            createHomescreenShortcutPreOreo(context, homescreenAppName, guidDrzPair, icon);
        }
    }

    /**
     * Older launchers take the shortcut as a broadcast with the INSTALL_SHORTCUT action. The
     * nested intent carries only the app URI as data, with no action or component.
     */
    private static void createHomescreenShortcutPreOreo(
        Context context,
        String homescreenAppName,
        GuidDrzPair guidDrzPair,
        Bitmap icon)
    {
        Intent shortcutIntent = new Intent();
        Uri uri = ShortcutUtils.createAppSheetUriToStartApp(guidDrzPair);
        shortcutIntent.setData(uri);

        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, homescreenAppName);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

        context.sendBroadcast(addIntent);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createHomescreenShortcutOreoVersion(
        Context context,
        String homescreenAppName,
        GuidDrzPair guidDrzPair,
        Bitmap icon)
    {
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        Intent shortcutIntent = new Intent(Intent.ACTION_VIEW, ShortcutUtils.createAppSheetUriToStartApp(guidDrzPair));

        // The ID comes from generateShortcutId, so requests for the same app and zone share one
        // ID.
        ShortcutInfo pinShortcutInfo = new ShortcutInfo.Builder(context, ShortcutUtils.generateShortcutId(guidDrzPair))
            .setShortLabel(homescreenAppName)
            .setLongLabel(homescreenAppName)
            .setIcon(Icon.createWithBitmap(icon))
            .setIntent(shortcutIntent)
            .build();

        Intent pinnedShortcutCallbackIntent = new Intent();
        // The callback intent is empty and the flag requests an immutable PendingIntent, so the
        // pin callback only satisfies the API and carries no data back.
        int flags = Util.getPendingIntentMutableFlag(false);

        PendingIntent pinnedShortcutCallbackPendingIntent = PendingIntent.getBroadcast(context, 0, pinnedShortcutCallbackIntent, flags);

        if (shortcutManager.isRequestPinShortcutSupported())
        {
            // An existing shortcut with the same ID but a different name is recreated first, so
            // the pinned label matches the current HomescreenAppName.
            DynanmicShortcutsManager.recreateShortcutIfExistsWithWrongName(context, pinShortcutInfo, guidDrzPair.drzZone);

            shortcutManager.requestPinShortcut(pinShortcutInfo, pinnedShortcutCallbackPendingIntent.getIntentSender());
        }
        else
        {
            Toaster.displayToast("Your launcher does not support pinned shortcuts");
            // Throwing here sends the failure to the caller's catch block, which logs it, runs
            // onFailure and rethrows.
            throw new RuntimeException("cannot pin shortcuts");
        }
    }

    /**
     * The order matters: each check throws before any later network call, download or launcher
     * request is made. Every exception lands in the single catch below.
     */
    private static void createHomeScreenShortcut(GuidDrzPair guidDrzPair, Context context, Runnable onSuccess, RunnableWithParam<Exception> onFailure) throws Exception
    {
        try
        {
            if (!Util.isConnectedToInternet(AppSheetApplication.getContext()))
            {
                throw new Exception("Offline. Can't create shortcut.");
            }

            AppSheetShortcutInfo appSheetShortcutInfo = Services.getService(guidDrzPair.drzZone)
                .getShortcutInfo(guidDrzPair.appGuid).execute().body();

            if (appSheetShortcutInfo == null || Util.isNullOrEmpty(appSheetShortcutInfo.IconUrl))
            {
                throw new Exception("App icon is missing. Can't create shortcut.");
            }

            // Plain-http icon URLs are rejected before any download is attempted.
            if (appSheetShortcutInfo.IconUrl.startsWith("http://"))
            {
                throw new Exception("Failed to download app icon (http:// images are not allowed, use https://). Can't create shortcut.");
            }

            Bitmap icon;
            // Try-with-resources closes the response once decoding finishes, even if decoding
            // throws.
            try (Response response = FileDownloader.downloadFileSync(appSheetShortcutInfo.IconUrl, null))
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false; // prevent Android from scaling bitmaps automatically
                // inScaled=false keeps the source pixel size, and resizeBitmap then sets the final
                // 192x192. The Rect is the outPadding argument.
                icon = BitmapFactory.decodeStream(response.body().byteStream(), new Rect(0, 0, 0, 0), options);
            }

            if (icon == null)
            {
                throw new Exception("Failed to create shortcut. App icon might be missing or incompatible.");
            }

            // For example, a 512x512 icon becomes 192x192 here.
            icon = BitmapUtil.resizeBitmap(icon, DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE);
            createHomescreenShortcut(context, appSheetShortcutInfo.HomescreenAppName, guidDrzPair, icon);

            Logger.logDebug("successfully installed homescreen shortcut for app: " + appSheetShortcutInfo.HomescreenAppName);
            Util.run(onSuccess);
        }
        catch (Exception e)
        {
            Logger.logDebug("failed to create homeScreen shortcut. AppGuid: " + guidDrzPair.appGuid);
            CrashlyticsHelper.logException(e);

            if (onFailure != null)
            {
                onFailure.setParam(e);
            }

            Util.run(onFailure);

            // Rethrowing after the callbacks lets the background thread also see the failure.
            throw e;
        }
    }
}

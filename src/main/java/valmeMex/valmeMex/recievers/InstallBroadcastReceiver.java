/*
 * Reacts to a broadcast carrying a "referrer" extra. When that extra is a guid, it marks first
 * launch, asks for a home-screen shortcut to that app in the GLOBAL zone, and then opens
 * MainActivity with the guid.
 */
package valmeMex.valmeMex.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.generic.DrzZone;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.shortcuts.GuidDrzPair;
import valmeMex.valmeMex.shortcuts.HomescreenShortcutManager;
import valmeMex.valmeMex.util.SharedPrefUtils;
import valmeMex.valmeMex.util.Util;

public class InstallBroadcastReceiver extends BroadcastReceiver {
    private static final String REFERRER_EXTRA_KEY = "referrer";

    @Override
    public void onReceive(final Context context, Intent intent) {
        String appGuid = intent.getStringExtra(REFERRER_EXTRA_KEY);

        Logger.logDebugException("", new Throwable("InstallBroadcastReceiver was called. referrer: " + appGuid));

        // Missing, empty or non-guid referrers stop here, before any preference is written or
        // shortcut is requested.
        if (Util.isNullOrEmpty(appGuid)) {
            Logger.logDebug("referrer extra is null or empty - not automatically creating a shortcut");
            return;
        }
        if (!Util.isGuid(appGuid)) {
            Logger.logDebug("referrer extra is not a guid, but: " + appGuid);
            return;
        }

        SharedPrefUtils.getInstance().setFirstLaunch();
        HomescreenShortcutManager.createHomescreenShortcutWithToast(context, new GuidDrzPair(appGuid, DrzZone.GLOBAL));

        // Open the app after the shortcut was requested.
        Intent mainActivityIntent = new Intent(context, MainActivity.class);
        // MainActivity receives the guid under the "appid" key.
        mainActivityIntent.putExtra("appid", appGuid);
        // A receiver's context is not an activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mainActivityIntent);
    }
}

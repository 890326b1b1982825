/*
 * Handles the outcome of connecting to the install referrer service on behalf of MainActivity. On
 * a successful connection, it marks first launch, reads the referrer string, takes a guid from
 * utm_source and a zone from ashost, and for a valid guid creates a homescreen shortcut and starts
 * that app. Whenever no RemoteException is thrown, it then starts MainActivity's current app. The
 * connection is closed afterwards unless the feature is unsupported.
 */
package valmeMex.valmeMex.activities;

import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import valmeMex.valmeMex.generic.DrzZone;
import valmeMex.valmeMex.helpers.CrashlyticsHelper;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.shortcuts.GuidDrzPair;
import valmeMex.valmeMex.shortcuts.HomescreenShortcutManager;
import valmeMex.valmeMex.util.SharedPrefUtils;
import valmeMex.valmeMex.util.Util;

class InstallReferrerListener implements InstallReferrerStateListener {
    final MainActivity mainActivity;
    final InstallReferrerClient installReferrerClient;

    InstallReferrerListener(MainActivity mainActivity, InstallReferrerClient installReferrerClient) {
        this.mainActivity = mainActivity;
        this.installReferrerClient = installReferrerClient;
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        try {
            // Zone used when the referrer carries no ashost entry.
            DrzZone drz = DrzZone.GLOBAL;
            switch (responseCode) {
                case InstallReferrerClient.InstallReferrerResponse.OK:
                    SharedPrefUtils.getInstance().setFirstLaunch();
                    ReferrerDetails response = installReferrerClient.getInstallReferrer();
                    String referrerUrl = response.getInstallReferrer();
                    String guid = null;
                    // The referrer is a query-style string. For example, "utm_source=G&ashost=H"
                    // splits into two parts, giving guid G and the zone that DrzZone derives from
                    // H. If a key repeats, the last occurrence wins, and only the text between the
                    // first and second '=' is kept.
                    String[] split = referrerUrl.split("&");
                    for (String part : split) {
                        if (part.startsWith("utm_source") && part.contains("=")) {
                            guid = part.split("=", -1)[1];
                        }
                        if (part.startsWith("ashost") && part.contains("=")) {
                            Logger.logDebug("Found ashost: " + part.split("=", -1)[1]);
                            drz = DrzZone.fromHostUrl(part.split("=", -1)[1]);
                        }
                    }
                    // A value that fails Util.isGuid is ignored, which leaves only the current-app
                    // start below.
                    if (guid != null && Util.isGuid(guid)) {
                        Logger.logDebug("InstallReferrer: got guid: " + guid + "\t\tDrz: " + drz);
                        HomescreenShortcutManager.createHomescreenShortcutWithToast(mainActivity, new GuidDrzPair(guid, drz));
                        mainActivity.startApp(guid, drz);
                    }
                    break;
                default:
                    Logger.logDebug("InstallReferrer: Failed to start connection. responseCode: " + responseCode);
                    break;
            }
            mainActivity.startApp(mainActivity.currentApp.getGuid(), mainActivity.currentApp.getDrz());

        } catch (RemoteException e) {
            e.printStackTrace();
            CrashlyticsHelper.logException(e);
        } finally {
            // The connection is ended for every response code except FEATURE_NOT_SUPPORTED.
            switch (responseCode) {
                case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                    break;
                default:
                    installReferrerClient.endConnection();
            }
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {

    }
}

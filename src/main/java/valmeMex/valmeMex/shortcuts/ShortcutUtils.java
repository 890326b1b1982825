/*
 * Builds the shortcut ID and the app-launch URI that HomescreenShortcutManager attaches to each
 * shortcut.
 */
package valmeMex.valmeMex.shortcuts;

import android.content.Context;
import android.net.Uri;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.R;
import valmeMex.valmeMex.generic.DrzZone;

public class ShortcutUtils
{

    static String generateShortcutId(GuidDrzPair guidDrzPair)
    {
        // For example, GLOBAL keeps the bare app GUID, while any other zone appends its enum name
        // to the GUID.
        return guidDrzPair.drzZone == DrzZone.GLOBAL ?
            guidDrzPair.appGuid : guidDrzPair.appGuid + guidDrzPair.drzZone.name();
    }

    static Uri createAppSheetUriToStartApp(GuidDrzPair guidDrzPair)
    {
        Context context = AppSheetApplication.getContext();
        // The URI carries the app ID and the zone name, and sets createShortcut=false.
        String androidUri = ((context.getString(R.string.url_scheme)) +
            "://?appId=" + guidDrzPair.appGuid + "&createShortcut=false&shortcutDrzKey=" +
            guidDrzPair.drzZone.name());

        return Uri.parse(androidUri);
    }
}

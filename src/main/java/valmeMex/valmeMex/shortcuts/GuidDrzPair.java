/*
 * Identifies a shortcut target by app guid and DrzZone, either given directly or read back from a
 * shortcut's intent URI; equality compares both fields, each of which may be null.
 */
package valmeMex.valmeMex.shortcuts;

import android.content.pm.ShortcutInfo;
import android.net.Uri;

import java.util.Objects;

import valmeMex.valmeMex.generic.DrzZone;

public class GuidDrzPair {
    public String appGuid;
    public DrzZone drzZone;

    public GuidDrzPair(String appGuid, DrzZone drzZone) {
        this.appGuid = appGuid;
        this.drzZone = drzZone;
    }

    public GuidDrzPair(ShortcutInfo shortcutInfo) {
        Uri uri = shortcutInfo.getIntent().getData();
        // A URI without a shortcutDrzKey parameter is read as GLOBAL; the guid always comes from
        // the appId query parameter.
        if (uri.toString().contains("shortcutDrzKey")) {
            drzZone = DrzZone.fromString(uri.getQueryParameter("shortcutDrzKey"));
        } else {
            drzZone = DrzZone.GLOBAL;
        }
        appGuid = uri.getQueryParameter("appId");
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null) return false;
        if (obj == this) return true;
        if (!(obj instanceof GuidDrzPair)) return false;
        GuidDrzPair guidZonePair = (GuidDrzPair) obj;
        return Objects.equals(appGuid, guidZonePair.appGuid)
                && Objects.equals(drzZone, guidZonePair.drzZone);
    }
}

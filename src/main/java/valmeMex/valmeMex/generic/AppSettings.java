package valmeMex.valmeMex.generic;

import valmeMex.valmeMex.shortcuts.GuidDrzPair;

// This class holds properties related to an AppSheet app.
// This is essentially a guid/drz pair. We also hold other app properties here.
public class AppSettings {
    private final GuidDrzPair guidDrzPair;
    private final boolean hasAutomaticUpdates;

    // Guid of the fallback app returned by getDefaultApp.
    private static final String DEFAULT_APP_TEMPLATE = "default";

    /**
     * Defaults to no automatic updates.
     */
    public AppSettings(String guid, DrzZone drz) {
       this(guid, drz, false);
    }

    public AppSettings(String guid, DrzZone drz, boolean hasAutomaticUpdates) {
        // Guid and zone are stored together in the pair and read back through its fields.
        this.guidDrzPair = new GuidDrzPair(guid, drz);
        this.hasAutomaticUpdates = hasAutomaticUpdates;
    }

    public String getGuid() {
        return guidDrzPair.appGuid;
    }

    public DrzZone getDrz() {
        return guidDrzPair.drzZone;
    }

    public boolean hasAutomaticUpdates() {
        return hasAutomaticUpdates;
    }

    /**
     * Fallback app in the GLOBAL zone, with the "default" guid and automatic updates off.
     */
    public static AppSettings getDefaultApp() {
        return new AppSettings(DEFAULT_APP_TEMPLATE, DrzZone.GLOBAL, false);
    }
}

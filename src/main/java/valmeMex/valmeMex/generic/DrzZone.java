package valmeMex.valmeMex.generic;

// DRZ stands for data residency. In short, AppSheet offers the ability to deploy to different geographic regions where user data can live.
public enum DrzZone {
    GLOBAL("www.appsheet.com"),
    EU("eu.appsheet.com");

    private final String host;

    DrzZone(String host) {
        this.host = host;
    }

    public String getHost() {
        return "https://" + host;
    }

    /**
     * Unknown or unmatched names fall back to GLOBAL rather than failing; matching ignores case.
     */
    public static DrzZone fromString(String drz) {
        for (DrzZone drzZone : DrzZone.values()) {
            if (drzZone.name().equalsIgnoreCase(drz)) {
                return drzZone;
            }
        }
        return DrzZone.GLOBAL;
    }
    
    public static DrzZone fromHostUrl(String hostUrl) {
        for (DrzZone drzZone : DrzZone.values()) {
            if (drzZone.host.equalsIgnoreCase(hostUrl)) {
                return drzZone;
            }
        }
        return DrzZone.GLOBAL;
    }

}

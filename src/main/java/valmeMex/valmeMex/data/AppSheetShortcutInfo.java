package valmeMex.valmeMex.data;

/**
 * The app server's answer to AppSheetService.getShortcutInfo; the field names are its JSON names.
 */
public class AppSheetShortcutInfo {
    /**
     * Renaming a field stops it matching its JSON key.
     */
    public String IconUrl;
    public String HomescreenAppName;
}

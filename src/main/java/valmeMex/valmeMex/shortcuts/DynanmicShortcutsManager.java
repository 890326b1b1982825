/*
 * Rotates launcher dynamic shortcuts, each opening one app identified by a guid and a DrzZone. A
 * request reads the current shortcuts in rank order, stops if the pair is already present, drops
 * the lowest-ranked one when three or more exist, and appends the new pair last. Building the
 * shortcuts needs a network call per app for its name and icon, so that work runs on the thread
 * pool and ends in one setDynamicShortcuts call that replaces the whole set. A separate entry
 * point removes a shortcut whose label differs from a freshly fetched one and requests it again.
 */
package valmeMex.valmeMex.shortcuts;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.os.Build;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import okhttp3.Response;

import retrofit2.Call;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.data.AppSheetShortcutInfo;
import valmeMex.valmeMex.generic.DrzZone;
import valmeMex.valmeMex.helpers.FileDownloader;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.ThreadPoolManager;
import valmeMex.valmeMex.services.Services;
import valmeMex.valmeMex.util.Util;

public class DynanmicShortcutsManager {
    private static final int MAX_DYNAMIC_SHORTCUTS = 3;
    private static final String APP_GALLERY_ID = "YOUR_APP_GALLERY_GUID";

    public static void createDynamicShortcut(final Context context, final GuidDrzPair newGuidDrzPair) {
        // This feature only works for API 25 and above
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }

        // The app gallery guid never gets a dynamic shortcut.
        if (newGuidDrzPair.appGuid.equals(APP_GALLERY_ID)) {
            return;
        }

        final ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

        if (shortcutManager == null) {
            Logger.logDebug("shortcutManager null error");
            return;
        }

        // Get pre-existing dynamic shortcuts, oldest first: each one's rank is its place in the list.
        final List<GuidDrzPair> shortcutList = new ArrayList<>();
        List<ShortcutInfo> existingShortcuts = new ArrayList<>(shortcutManager.getDynamicShortcuts());
        // Ranks are assigned from list positions in createDynamicShortcutInfos, so sorting by rank
        // restores insertion order, with index 0 being the oldest.
        existingShortcuts.sort(Comparator.comparingInt(ShortcutInfo::getRank));

        for (ShortcutInfo shortcutInfo : existingShortcuts) {
            GuidDrzPair guidDrzPair = new GuidDrzPair(shortcutInfo);
            // Compares guid and zone, so the same guid in another zone counts as a different
            // shortcut.
            if (newGuidDrzPair.equals(guidDrzPair)) {
                // Shortcut for app already exists - no need to create the shortcut again
                return;
            }
            shortcutList.add(guidDrzPair);
        }

        // Make sure up to MAX_DYNAMIC_SHORTCUTS shortcuts are created
        if (shortcutList.size() >= MAX_DYNAMIC_SHORTCUTS) {
            // Example: shortcuts A, B, C at ranks 0, 1, 2 plus a new D gives B, C, D, which become
            // ranks 0, 1 and 2 on rebuild.
            shortcutList.remove(0);
        }
        shortcutList.add(newGuidDrzPair);

        // Shortcut infos are fetched with blocking calls, so they are built off the calling
        // thread. Any failure, including being offline, is printed and leaves the existing
        // shortcuts untouched because setDynamicShortcuts is never reached.
        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean success = shortcutManager.setDynamicShortcuts(createDynamicShortcutInfos(context, shortcutList));
                    Logger.logDebug("created shortcut, success: " + success);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static List<ShortcutInfo> createDynamicShortcutInfos(Context context, List<GuidDrzPair> shortcutGuidDrzPairs) throws Exception {
        // Being offline is checked once up front and aborts the whole rebuild rather than dropping
        // entries one by one.
        if (!Util.isConnectedToInternet(AppSheetApplication.getContext())) {
            throw new Exception("offline. can't get shortcut info.");
        }

        List<ShortcutInfo> shortcutInfos = new ArrayList<>();
        for (int rank = 0; rank < shortcutGuidDrzPairs.size(); rank++) {
            ShortcutInfo shortcutInfo = createDynamicShortcutInfo(context, shortcutGuidDrzPairs.get(rank), rank);
            // Apps without a usable icon or info yield null and are left out, so the new set can
            // be smaller than the list and those apps lose their shortcut on this rebuild.
            if (shortcutInfo != null) {
                shortcutInfos.add(shortcutInfo);
            }
        }

        return shortcutInfos;
    }

    private static ShortcutInfo createDynamicShortcutInfo(Context context, GuidDrzPair guidDrzPair, int rank) throws Exception {
        Call<AppSheetShortcutInfo> call = Services.getService(guidDrzPair.drzZone).getShortcutInfo(guidDrzPair.appGuid);
        // execute runs the request synchronously on the current thread, which here is always the
        // thread-pool task.
        retrofit2.Response<AppSheetShortcutInfo> response = call.execute();
        AppSheetShortcutInfo shortcutInfo = response.body();

        if (shortcutInfo == null || Util.isNullOrEmpty(shortcutInfo.IconUrl)) {
            // There are apps with no IconUrl.
            Logger.logDebug("no IconUrl, can't create shortcut for " + guidDrzPair.appGuid);
            return null;
        }

        // try-with-resources closes the icon response once decoding is done, on every path,
        // including the early null return.
        try (Response iconResponse =  FileDownloader.downloadFileSync(shortcutInfo.IconUrl, null)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inScaled false, the bitmap keeps its downloaded pixel size instead of being
            // scaled to the display density.
            options.inScaled = false;

            // The Rect receives the image's padding, if any; its contents are not read afterwards.
            Bitmap iconBitmap = BitmapFactory.decodeStream(iconResponse.body().byteStream(), new Rect(0, 0, 0, 0), options);
            if (iconBitmap == null) {
                Logger.logDebug("icon can't be decoded, can't create shortcut for " + guidDrzPair.appGuid);
                return null;
            }

            String shortcutId = ShortcutUtils.generateShortcutId(guidDrzPair);
            // The rank set here is the list index, which the next createDynamicShortcut call sorts
            // on to find the oldest entry.
            return new ShortcutInfo.Builder(context, shortcutId)
                    .setShortLabel(shortcutInfo.HomescreenAppName)
                    .setLongLabel(shortcutInfo.HomescreenAppName)
                    .setRank(rank)
                    .setIcon(Icon.createWithBitmap(iconBitmap))
                    .setIntent(new Intent(Intent.ACTION_VIEW, ShortcutUtils.createAppSheetUriToStartApp(guidDrzPair)))
                    .build();
        }
    }

    /**
     * If shortcut already exists, it shows the app name of the time the shortcut was created.
     * If the app's name was modified, we would like to update the shortcut.
     */
    public static void recreateShortcutIfExistsWithWrongName(Context context, ShortcutInfo shortcutInfo, DrzZone drzZone) {
        // Only shortcuts whose id equals the fetched info's id are examined.
        final ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager == null) {
            return;
        }

        for (ShortcutInfo currentShortcutInfo : shortcutManager.getDynamicShortcuts()) {
            if (currentShortcutInfo.getId().equals(shortcutInfo.getId())) {
                CharSequence currentAppName = currentShortcutInfo.getShortLabel();
                CharSequence fetchedAppName = shortcutInfo.getShortLabel();
                // A null current label skips the rebuild; a null fetched label with a non-null
                // current one triggers it.
                if (currentAppName != null && !currentAppName.equals(fetchedAppName)) {
                    // Recreate the shortcut with correct app name
                    List<String> shortcuts = new ArrayList<>();
                    shortcuts.add(shortcutInfo.getId());
                    // The old shortcut must be removed first: createDynamicShortcut returns early
                    // when an equal pair is already present, so without the removal nothing would
                    // be rebuilt.
                    shortcutManager.removeDynamicShortcuts(shortcuts);
                    // The id carries the zone name outside GLOBAL, so the guid comes from the
                    // shortcut's own URI.
                    createDynamicShortcut(context, new GuidDrzPair(new GuidDrzPair(shortcutInfo).appGuid, drzZone));
                }
            }
        }
    }
}

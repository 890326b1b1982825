/*
 * Holds two Retrofit clients for the same service interface, one per supported DrzZone, and maps a
 * zone to its client. Both are built when the class is first loaded, so the global base URL is
 * read from MainActivity at that moment and not again.
 */
package valmeMex.valmeMex.services;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.generic.DrzZone;
import valmeMex.valmeMex.helpers.Logger;

public class Services {
    public static final AppSheetService APPSHEET = new Retrofit.Builder()
            .baseUrl(MainActivity.getAppSheetHost())
            .addConverterFactory(GsonConverterFactory.create())
            .client(createClient())
            .build()
            .create(AppSheetService.class);

    public static final AppSheetService APPSHEET_EU = new Retrofit.Builder()
            .baseUrl(DrzZone.EU.getHost())
            .addConverterFactory(GsonConverterFactory.create())
            .client(createClient())
            .build()
            .create(AppSheetService.class);

    private Services() {}

    /**
     * Each client gets its own OkHttpClient with 30-second read and connect timeouts.
     */
    private static OkHttpClient createClient() {
        return new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    public static AppSheetService getService(DrzZone drzZone) {
        switch (drzZone) {
            case GLOBAL: return APPSHEET;
            case EU: return APPSHEET_EU;
            // Any zone other than GLOBAL or EU is logged and falls back to the global client
            // instead of failing.
            default:
                Logger.logDebugException("", new Throwable("getService was called with unexpected drzZone: " + drzZone));
                return APPSHEET;
        }
    }
}

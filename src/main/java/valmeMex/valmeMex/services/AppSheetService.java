/*
 * Retrofit API: GET api/shortcutinfo?appGuid=<guid>, with the body read into AppSheetShortcutInfo.
 */
package valmeMex.valmeMex.services;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import valmeMex.valmeMex.data.AppSheetShortcutInfo;

public interface AppSheetService {
    @GET("api/shortcutinfo")
    Call<AppSheetShortcutInfo> getShortcutInfo(@Query("appGuid") String appGuid);
}

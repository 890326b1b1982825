package valmeMex.valmeMex.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import valmeMex.valmeMex.BuildConfig;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherOpensTheWhitelabelApp() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals("https://" + BuildConfig.W_ASHOST + "/start/" + BuildConfig.W_APPLICATION_GUID,
                shadowOf(activity.getWebView()).getLastLoadedUrl());
        assertEquals(BuildConfig.W_APPLICATION_GUID, activity.currentApp.getGuid());
    }
}

/*
 * Keeps the application context in a static field for code that has no context of its own. In
 * debuggable builds it also starts Stetho with the dumpapp commands "js" and "page".
 */
package valmeMex.valmeMex;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.facebook.stetho.Stetho;

import valmeMex.valmeMex.debug.JavascriptInterfaceDumpAppPlugin;
import valmeMex.valmeMex.debug.PageDumpAppPlugin;

public class AppSheetApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Logger, Toaster, SharedPrefUtils and the file provider read this field, so it is null
        // until this line runs.
        context = getApplicationContext();

        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Stetho.initialize(Stetho.newInitializerBuilder(this)
                    .enableDumpapp(() -> new Stetho.DefaultDumperPluginsBuilder(this)
                            .provide(JavascriptInterfaceDumpAppPlugin.getInstance())
                            .provide(PageDumpAppPlugin.getInstance())
                            .finish())
                    .build());
        }
    }

    public static Context getContext() {
        return context;
    }
}

/*
 * One shared instance serves the dumpapp command "js". Once a page registers an executor through
 * initializeInterface, the command joins its arguments with spaces and passes the resulting script
 * to that executor.
 */
package valmeMex.valmeMex.debug;

import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.facebook.stetho.dumpapp.DumpException;
import com.facebook.stetho.dumpapp.DumperContext;
import com.facebook.stetho.dumpapp.DumperPlugin;

/**
 * dumpapp command "js": runs its arguments as JavaScript in the page.
 */
public class JavascriptInterfaceDumpAppPlugin implements DumperPlugin {
    private static final String NAME = "js";
    private static final JavascriptInterfaceDumpAppPlugin INSTANCE = new JavascriptInterfaceDumpAppPlugin();

    private ValueCallback<String> javascriptExecutor;

    private JavascriptInterfaceDumpAppPlugin() {}

    public static JavascriptInterfaceDumpAppPlugin getInstance() {
        return INSTANCE;
    }

    /**
     * Each call replaces the previous executor; passing null makes the command fail again.
     */
    public void initializeInterface(ValueCallback<String> javascriptExecutor) {
        this.javascriptExecutor = javascriptExecutor;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void dump(DumperContext dumpContext) throws DumpException {
        if (javascriptExecutor == null) {
            throw new DumpException("no page is open");
        }
        // The arguments ["console.log(1);", "location.reload()"] become the script
        // "console.log(1); location.reload()".
        javascriptExecutor.onReceiveValue(TextUtils.join(" ", dumpContext.getArgsAsList()));
    }
}

/*
 * One shared instance answers the dumpapp command "page" by calling the reload listener set
 * through setOnReloadCommandListener. Any argument list other than exactly "reload" fails with a
 * usage message, and so does a call made before a listener is set.
 */
package valmeMex.valmeMex.debug;

import com.facebook.stetho.dumpapp.DumpException;
import com.facebook.stetho.dumpapp.DumperContext;
import com.facebook.stetho.dumpapp.DumperPlugin;

import java.util.Collections;

/**
 * dumpapp command "page": "page reload" reloads the page.
 */
public class PageDumpAppPlugin implements DumperPlugin {
    private static final String NAME = "page";
    private static final String RELOAD_COMMAND = "reload";
    private static final PageDumpAppPlugin INSTANCE = new PageDumpAppPlugin();

    private OnReloadCommand onReloadCommandListener;

    public interface OnReloadCommand {
        void onReload();
    }

    private PageDumpAppPlugin() {}

    public static PageDumpAppPlugin getInstance() {
        return INSTANCE;
    }

    /**
     * The last listener set wins; null makes the command fail with "no page is open".
     */
    public void setOnReloadCommandListener(OnReloadCommand listener) {
        this.onReloadCommandListener = listener;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void dump(DumperContext dumpContext) throws DumpException {
        // The list must equal the one-element list ["reload"], compared case-sensitively, so
        // "page" alone or "page reload now" fails.
        if (!dumpContext.getArgsAsList().equals(Collections.singletonList(RELOAD_COMMAND))) {
            throw new DumpException("usage: dumpapp " + NAME + " " + RELOAD_COMMAND);
        }
        if (onReloadCommandListener == null) {
            throw new DumpException("no page is open");
        }
        onReloadCommandListener.onReload();
    }
}

/*
 * Maps request codes to permission callbacks; each registered callback runs at most once.
 */
package valmeMex.valmeMex.generic;

import java.util.HashMap;

/**
 * Holds one permission callback per request code until its result comes.
 */
public class PermissionResultCallbackContainer {
    private final HashMap<Integer, PermissionResultCallback> callbacks = new HashMap<>();

    public void registerCallback(int requestCode, PermissionResultCallback callback) {
        // Registering again for the same code replaces the earlier callback, which then never
        // runs.
        callbacks.put(requestCode, callback);
    }

    public void executeCallback(int requestCode, int[] permissionResults, Status overallResult) {
        // Uses remove rather than get, so a second result for the same code finds nothing and is
        // ignored.
        PermissionResultCallback callback = callbacks.remove(requestCode);
        if (callback != null) {
            callback.onPermissionResult(permissionResults, overallResult);
        }
    }
}

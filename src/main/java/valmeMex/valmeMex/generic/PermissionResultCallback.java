/*
 * Gets the per-permission grant results plus one overall Status.
 */
package valmeMex.valmeMex.generic;

public interface PermissionResultCallback {
    void onPermissionResult(int[] permissionResults, Status overallResult);
}

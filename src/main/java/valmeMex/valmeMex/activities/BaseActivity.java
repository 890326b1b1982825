/*
 * Base activity that gives subclasses three shared services: alert dialogs in one fixed theme,
 * runtime permission requests whose results are routed back to a callback by request code, and
 * activity results routed to handlers registered per request code. Permission callbacks are stored
 * in permissionCallbacks when a request goes out, and they run from onRequestPermissionsResult.
 * Result handlers are registered through initializeActivityResultHandlers during construction and
 * run from onActivityResult. On devices matched by a Util check, it also pins the screen
 * orientation while another activity is started for a result, and it releases the pin in the next
 * onResume.
 */
package valmeMex.valmeMex.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.generic.ActivityResultHandler;
import valmeMex.valmeMex.generic.PermissionResultCallback;
import valmeMex.valmeMex.generic.PermissionResultCallbackContainer;
import valmeMex.valmeMex.generic.Status;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.util.Util;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {
    /**
     * Bundle key under which the orientation-lock flag survives activity recreation; it is written
     * only while the lock is held.
     */
    private static final String ORIENTATION_LOCKED_SAVE_INSTANCE_KEY = "orientation_locked_save_instance_key";

    /**
     * True from the moment startActivityForResult locks the orientation until the next onResume
     * releases it.
     */
    private boolean orientationLocked = false;

    /**
     * Maps each request code to the callback waiting for its permission result; entries are added
     * just before the system request is sent.
     */
    private PermissionResultCallbackContainer permissionCallbacks = new PermissionResultCallbackContainer();
    /**
     * Request code to handler, with at most one handler per code, as addOnActivityResultHandler
     * enforces. Handlers stay registered after they run, so one handler serves every result for
     * its code.
     */
    private HashMap<Integer, ActivityResultHandler> resultHandlers = new HashMap<>();

    public BaseActivity() {
        // Runs before onCreate. Field initializers of this class have already run, so
        // resultHandlers exists when subclasses register handlers from their override.
        initializeActivityResultHandlers();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every activity starts with a black status bar; subclasses can change it later through
        // setStatusBarColor.
        setStatusBarColor(Color.BLACK);
    }

    public final void displayErrorDialog(String title, String message, String okButtonText) {
        // Passes a listener that does nothing, so tapping the button only dismisses the dialog,
        // and passes no cancel listener.
        displayErrorDialog(title, message, okButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }
        }, null);
    }

    public final void displayErrorDialog(String title, String message, String okButtonText,
                                            DialogInterface.OnClickListener okButtonClickListener,
                                            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = getAlertDialogBuilder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okButtonText, okButtonClickListener);
        // The cancel listener is optional; with null, the dialog keeps the builder's default
        // cancel behaviour.
        if (cancelListener != null) {
            builder.setOnCancelListener(cancelListener);
        }
        builder.show();
    }

    /**
     * Static so code outside an activity can build dialogs with the same Material alert theme; the
     * theme is fixed here rather than taken from the context.
     */
    public static AlertDialog.Builder getAlertDialogBuilder(Context context) {
        return new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
    }

    protected final void explicitlyRequestPermission(Collection<String> permissions, int requestCode, PermissionResultCallback callback) {
        explicitlyRequestPermission(permissions, requestCode, callback, null);
    }

    /**
     * Filters out permissions already held, then either reports success at once or asks the system
     * for the rest, optionally after a rationale dialog. Example: if camera and location are asked
     * for and camera is already granted, only location is requested.
     */
    protected final void explicitlyRequestPermission(Collection<String> permissions, int requestCode, PermissionResultCallback callback, String permissionRationale) {
        List<String> permissionsToRequest = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                Logger.logDebug("permission " + permission + " was not already granted, adding it to list");
                permissionsToRequest.add(permission);
            }
        }

        // Everything is already granted, so the callback runs synchronously with an empty results
        // array and Success, and nothing is registered or requested.
        if (permissionsToRequest.size() == 0) {
            callback.onPermissionResult(new int[0], Status.Success);
            return;
        }

        String[] permissionsArray = new String[permissionsToRequest.size()];
        permissionsToRequest.toArray(permissionsArray);

        boolean shouldShowPermissionRationale = false;
        // A rationale is shown only if text was supplied and the system says at least one of the
        // missing permissions warrants one.
        if (permissionRationale != null) {
            for (String permission : permissionsArray) {
                if (shouldShowRequestPermissionRationale(permission)) {
                    shouldShowPermissionRationale = true;
                    break;
                }
            }
        }

        // The system request waits until the user taps the dialog's button; with no cancel
        // listener, dismissing the dialog another way requests nothing and the callback never
        // runs.
        if (shouldShowPermissionRationale) {
            displayErrorDialog(getResources().getString(R.string.permission_not_granted_dialog_title),
                    permissionRationale,
                    getResources().getString(R.string.permission_not_granted_ok_text),
                    (dialog, which) -> requestNotGrantedPermissions(permissionsArray, requestCode, callback),
                    null);
        } else {
            requestNotGrantedPermissions(permissionsArray, requestCode, callback);
        }
    }

    private void requestNotGrantedPermissions(String[] permissions, int requestCode, PermissionResultCallback callback) {
        // The callback is registered before the request is sent, so it is in place when
        // onRequestPermissionsResult arrives.
        permissionCallbacks.registerCallback(requestCode, callback);
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    protected final void addOnActivityResultHandler(int requestCode, ActivityResultHandler handler) {
        // A duplicate request code is rejected instead of overwriting the existing handler.
        if (resultHandlers.containsKey(requestCode)) {
            throw new IllegalStateException("already have a result handler for request code: " + requestCode);
        }
        resultHandlers.put(requestCode, handler);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        // The lock is applied first, so the orientation is pinned before the other activity comes
        // to the front.
        lockSamsungDeviceOrientation();
        super.startActivityForResult(intent, requestCode, options);
    }

    /**
     * Pins the screen to its current orientation. Landscape and portrait map to their fixed
     * values; any other reported value is logged as its number and falls back to locking whatever
     * orientation is current.
     */
    private void lockSamsungDeviceOrientation() {
        if (Util.isSamsungDevice()) {
            int orientation = getResources().getConfiguration().orientation;
            String orientationString;
            int screenOrientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                orientationString = "Landscape";
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                orientationString = "Portrait";
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else {
                orientationString = String.valueOf(orientation);
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
            }
            Logger.logDebug("Locking Orientation to " + orientationString);
            setRequestedOrientation(screenOrientation);
            // Marks the lock so that onResume knows to undo it.
            orientationLocked = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with no registered handler is left to the super call alone.
        if (resultHandlers.containsKey(requestCode)) {
            resultHandlers.get(requestCode).onActivityResult(resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the started activity resumes this one, which sets the orientation back to
        // unspecified.
        if (orientationLocked) {
            Logger.logDebug("releasing orientation lock");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            orientationLocked = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag is saved only while locked, so a recreated activity still releases the lock on
        // its first onResume.
        if (orientationLocked) {
            outState.putBoolean(ORIENTATION_LOCKED_SAVE_INSTANCE_KEY, true);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // An absent key means no lock was held, and the field keeps its default of false. This
        // runs before onResume, so the restored flag is seen there.
        if (savedInstanceState.containsKey(ORIENTATION_LOCKED_SAVE_INSTANCE_KEY)) {
            orientationLocked = savedInstanceState.getBoolean(ORIENTATION_LOCKED_SAVE_INSTANCE_KEY);
        }
    }

    /**
     * Hook where subclasses call addOnActivityResultHandler. It runs inside the constructor,
     * before any subclass field initializers and before onCreate.
     */
    protected void initializeActivityResultHandlers() {
    }

    /**
     * The translucent flag is cleared and the system-bar-background flag is added because the
     * window paints the status bar color only under those flags.
     */
    protected final void setStatusBarColor(@ColorInt int color) {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.logDebug("recieved permission result with requestCode: " + requestCode +
                "for permissions: " + Util.arrayToString(permissions) + " results: " + Arrays.toString(grantResults));
        // An empty results array counts as failure; otherwise success needs every entry to be
        // granted.
        boolean success = grantResults.length != 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                success = false;
                break;
            }
        }

        // Hands the raw results and the combined status to the callback registered under this
        // request code.
        permissionCallbacks.executeCallback(requestCode, grantResults, Status.fromBoolean(success));
    }
}

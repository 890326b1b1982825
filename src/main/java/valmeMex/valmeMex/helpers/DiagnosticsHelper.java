/*
 * Builds labelled plain-text diagnostic lines covering device model, Android release, app build
 * and notification token, then offers them through an email chooser with the log file attached.
 * getAllDiagnosticInfoAsString joins the four single-line getters, and
 * sendEmailWithLogsAndDiagnosticInfo puts that text in the message body and attaches the log file
 * as a stream from PrivateFileContentProvider.allowFile.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.jaredrummler.android.device.DeviceName;

import valmeMex.valmeMex.BuildConfig;
import valmeMex.valmeMex.storage.FirebaseTokenContainer;
import valmeMex.valmeMex.storage.PrivateFileContentProvider;

public class DiagnosticsHelper {
    /**
     * Private so the class stays a holder of static methods.
     */
    private DiagnosticsHelper() {

    }

    public static String getDeviceModelString() {
        return "Device name: " + DeviceName.getDeviceName();
    }

    public static String getAndroidVersionString() {
        return "Android version: " + Build.VERSION.RELEASE;
    }

    public static String getDeviceNotificationTokenString(Context context) {
        String token = FirebaseTokenContainer.getInstance(context).getToken();
        return "Device notification token: " + (token != null ? token : "<none>");
    }

    public static String getAllDiagnosticInfoAsString(Context context) {
        // Each getter returns one labelled line, so the joined text has four lines.
        String delimiter = "\n";
        return getDeviceModelString() +
                delimiter +
                getAndroidVersionString() +
                delimiter +
                getAppVersionString() +
                delimiter +
                getDeviceNotificationTokenString(context);
    }

    public static void sendEmailWithLogsAndDiagnosticInfo(Context context) {
        final Intent intentShare = new Intent(Intent.ACTION_SEND);
        intentShare.setType("text/plain");
        intentShare.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@appsheet.com"});
        intentShare.putExtra(Intent.EXTRA_SUBJECT, "AppSheet Diagnostic Information");
        intentShare.putExtra(Intent.EXTRA_TEXT, getAllDiagnosticInfoAsString(context));
        intentShare.putExtra(Intent.EXTRA_STREAM, PrivateFileContentProvider.allowFile(Logger.getPathToLogFile(context), false));
        // The chooser makes the user pick the sending app each time.
        context.startActivity(Intent.createChooser(intentShare, "Pick an Email provider"));
    }

    /**
     * From BuildConfig, not read from the installed package.
     */
    public static String getAppVersionString() {
        return "Appsheet version code: " + BuildConfig.VERSION_CODE + " version name: " + BuildConfig.VERSION_NAME;
    }
}

/*
 * Stand-in for the Android support library v4's ActivityCompat (no registry serves a version with
 * these members): only what PermissionRequestManager calls, handed on to the framework's Activity.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    /**
     * Both methods call the API 23 Activity methods directly; the real ActivityCompat checks the
     * SDK level first.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}

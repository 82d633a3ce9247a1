/*
 * Stand-in for the Android support library v4's ContextCompat (no registry serves a version with
 * this member): only what PermissionRequestManager calls, handed on to the framework's Context.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}

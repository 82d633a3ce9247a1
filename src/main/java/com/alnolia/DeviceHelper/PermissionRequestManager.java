package com.alnolia.DeviceHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.plugin.PluginListener;
import org.cocos2dx.plugin.PluginWrapper;

public class PermissionRequestManager implements PluginListener {
    private static String TAG = "PermissionRequestManager";
    private static final int REQUEST_PERMISSION = 0;
    private static Map<String, List<PermissionResponseCallback>> permissionListMap;
    private static Map<String, Boolean> isPermissionRequestAlreadyMade;
    private static Map<String, Boolean> permissionAlreadyRequested = new HashMap<>();
    /**
     * Built eagerly at class load so the constructor registers with PluginWrapper, which delivers
     * onRequestPermissionsResult.
     */
    static private PermissionRequestManager instance =  new PermissionRequestManager();

    public PermissionRequestManager() {
        PluginWrapper.addListener(this);
    }

    //NOTE: requestPermission() has a callback and is expected this callback is executed.
    //If permission is already granted it will execute callback.
    //If permission is not already granted it will wait for popup window user action, Once User select one of the option callback will be executed
    public static void requestPermission(String permissionName, PermissionResponseCallback callback) {
        requestPermission(permissionName, callback, false);
    }

    public static void requestPermission(String permissionName, PermissionResponseCallback callback, boolean requestAgain) {
        // The callback is stored before any branch runs, so whichever branch answers finds it.
        // executeCallback then clears the whole list for that permission.
        insertCallbackInMap(permissionName, callback);

        Context ctx = PluginWrapper.getContext();
        if (ctx == null) {
            executeCallback(permissionName, false);
        } else if (permissionAlreadyRequested.get(permissionName) != null && permissionAlreadyRequested.get(permissionName) && !requestAgain) {
            executeCallback(permissionName, isPermissionAlreadyGranted(permissionName, ctx));
        } else if (isPermissionAlreadyGranted(permissionName, ctx)) {
            executeCallback(permissionName, true);
        } else if (!isPermissionRequestAlreadyMade.get(permissionName)) {
            //If permission is not already granted and request is also not made for this permission then
            //ask the user for it, or fail the callback when there is no activity to ask from.
            if (!(ctx instanceof Activity)) {
                executeCallback(permissionName, false);
            } else {
                Activity mainActivity = (Activity)ctx;
                if (ActivityCompat.shouldShowRequestPermissionRationale(mainActivity,
                        permissionName)) {

                }
                // Only the first pending caller opens a dialog. Callers arriving while it is open
                // wait in the list and are all answered by onRequestPermissionsResult.
                ActivityCompat.requestPermissions(mainActivity,
                        new String[]{permissionName},
                        REQUEST_PERMISSION);
            }
        }
    }


    /*
    This method help to store multiple callback for one permission.
     */
    private static void insertCallbackInMap(String permissionName, PermissionResponseCallback callback) {
        // This runs before the callback is added, so "already made" is true only when an earlier
        // callback for this permission is still waiting.
        setPermissionRequestMade(permissionName);
        if (permissionListMap == null) {
            permissionListMap = new HashMap<>();
        }
        if (permissionListMap.get(permissionName) == null) {
            List<PermissionResponseCallback> callbackList = new ArrayList<>();
            callbackList.add(callback);
            permissionListMap.put(permissionName, callbackList);
        } else {
            List<PermissionResponseCallback> callbackList = permissionListMap.get(permissionName);
            // The same callback instance is kept only once per permission, so it is called once
            // per answer.
            if (!callbackList.contains(callback)) {
                callbackList.add(callback);
                permissionListMap.put(permissionName, callbackList);
            }
        }

    }

    /*
    This method will execute all callback made for a permission
     */
    private static void executeCallback(String permissionName, boolean value) {
        if (permissionListMap == null) return;
        List<PermissionResponseCallback> permissionResponseCallbacks = permissionListMap.get(permissionName);
        // A result can name a permission that no callback here waits for.
        if (permissionResponseCallbacks == null) return;
        for (PermissionResponseCallback callback :
                permissionResponseCallbacks) {
            callback.isPermissionGranted(permissionName, value);
        }
        permissionListMap.remove(permissionName);
    }

    /**
     * Function: setPermissionRequestMade
     * Description: call this method when request made for particular permission.
     * Parameters: (String) permission.
     * Return: (void)
     */
    private static void setPermissionRequestMade(String permission) {
        if (isPermissionRequestAlreadyMade == null) {
            isPermissionRequestAlreadyMade = new HashMap<String, Boolean>();
        }
        if ((permissionListMap != null && permissionListMap.get(permission) != null) && (permissionListMap.get(permission).size() > 0)) {
            isPermissionRequestAlreadyMade.put(permission, true);
        } else {
            isPermissionRequestAlreadyMade.put(permission, false);
        }
    }

    private static Boolean isPermissionAlreadyGranted(String permissionName, Context ctx) {

        if ((ctx == null)) {
            return false;
        }

        try {
            ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // When the package lookup succeeds, an app not targeting Marshmallow counts as
            // granted. If the lookup fails, the result comes from checkSelfPermission.
            if (!Helper.isTargetingMarshmallow()) return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        int check = ContextCompat.checkSelfPermission(ctx, permissionName);
        if (check == PackageManager.PERMISSION_GRANTED) {
            //Already granted permission
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Each result answers its waiting callbacks and marks the permission as requested, so
        // later calls skip the dialog unless requestAgain is set.
        for (int i = 0; i < permissions.length; i++) {
            boolean result = false;
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                result = true;
            }
            executeCallback(permissions[i], result);
            if (permissionAlreadyRequested != null) permissionAlreadyRequested.put(permissions[i], true);
        }
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

        return false;
    }
}

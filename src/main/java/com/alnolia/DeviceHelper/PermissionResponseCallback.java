package com.alnolia.DeviceHelper;

/**
 * Answer to PermissionRequestManager.requestPermission, called once per request.
 */
public interface PermissionResponseCallback {
    /**
     * Receives the requested permission's name and whether it ended up granted.
     */
    void isPermissionGranted(String permissionName, boolean isPermissionGranted);
}

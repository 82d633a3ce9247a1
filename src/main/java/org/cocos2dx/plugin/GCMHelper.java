/*
 * Obtains a GCM push registration token and hands it to native code. getPushToken does nothing
 * when no network is available. Otherwise it checks the device and manifest through GCMRegistrar,
 * then either reuses a stored registration id or starts registration with the sender id read from
 * the manifest meta-data. Fresh registrations report back later through
 * GCMIntentService.onRegistered, which also calls OnTokenReceived, so both routes end in the
 * native onPushTokenReceived.
 */
package org.cocos2dx.plugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gcm.GCMRegistrar;

public class GCMHelper {

    /**
     * The meta-data value may be a plain string or a string resource id; getSenderId tries both.
     */
    private static String PUSH_SENDER_ID_KEY = "com.alnolia.push_notification_sender_id";

    public static void getPushToken() {
        if (isNetworkReachable() == true) {
            boolean isDeviceCapable = true;
            Context context = PluginWrapper.getContext();
            try {
                // A checkDevice failure is only logged and does not stop registration, unlike
                // checkManifest, which clears isDeviceCapable.
                GCMRegistrar.checkDevice(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                GCMRegistrar.checkManifest(context);
            } catch (Exception e) {
                isDeviceCapable = false;
                e.printStackTrace();
            }
            if (isDeviceCapable == true) {
                final String regId = GCMRegistrar
                        .getRegistrationId(context);
                // No stored id means the device is not registered yet. register works
                // asynchronously, so the token arrives later in the intent service, not here, and
                // a null sender id from getSenderId is passed on as is.
                if (regId == null || regId.isEmpty() == true) {
                    GCMRegistrar.register(context, getSenderId(context));
                }
                else {
                    OnTokenReceived(regId);
                }
            }
        }
    }

    /**
     * Catches only Exception, so an Error such as UnsatisfiedLinkError from the native call still
     * propagates to the caller.
     */
    public static void OnTokenReceived(String pushToken) {
        try {
            onPushTokenReceived(pushToken);
        } catch (Exception e) {
        }
    }

    /**
     * Reports true only when an active network exists and isAvailable says so; any exception, such
     * as a missing service, counts as unreachable.
     */
    private static boolean isNetworkReachable() {
        boolean bRet = false;
        try {
            ConnectivityManager conn = (ConnectivityManager) PluginWrapper
                    .getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conn.getActiveNetworkInfo();
            if (netInfo == null) {
                bRet = false;
            } else {
                bRet = netInfo.isAvailable();
            }
        } catch (Exception e) {
            bRet = false;
        }
        return bRet;
    }

    /**
     * Returns null when the context is null, the package or its meta-data is missing, or neither
     * form of the key resolves.
     */
    public static String getSenderId(Context context) {
        String senderId = null;
        if (context != null) {
            try {
                ApplicationInfo appInfo = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(),
                                PackageManager.GET_META_DATA);
                if (appInfo != null) {
                    if (appInfo.metaData != null) {
                        senderId = appInfo.metaData
                                .getString(PUSH_SENDER_ID_KEY);
                        if (senderId == null || senderId.isEmpty() == true) {
                            // The sender id may also be given as a string resource reference
                            try {
                                // If the key is absent, getInt yields 0, getString(0) throws, and
                                // the catch turns that into null.
                                int value = appInfo.metaData
                                        .getInt(PUSH_SENDER_ID_KEY);
                                senderId = context.getResources().getString(
                                        value);
                            } catch (Exception e) {
                                senderId = null;
                            }
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                senderId = null;
                e.printStackTrace();
            }
        }
        return senderId;
    }

    public native static void onPushTokenReceived(String pushToken);
}

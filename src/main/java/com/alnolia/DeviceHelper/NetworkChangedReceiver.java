/*
 * Turns connectivity broadcasts into a reachability flag for native code, combining Helper's check
 * with the broadcast's network info.
 */
package com.alnolia.DeviceHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

public class NetworkChangedReceiver extends BroadcastReceiver {

    /**
     * Static, so shared by all instances; each constructor call resets it.
     */
    private static boolean m_oldNetworkState = false;

    public NetworkChangedReceiver() {
        m_oldNetworkState = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean newNetworkState = Helper.isNetworkAvailable();

        Bundle extras = intent.getExtras();
        if (extras != null) {
            Object infoObj = extras.get(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (infoObj != null && infoObj instanceof NetworkInfo) {
                NetworkInfo networkInfo = (NetworkInfo) infoObj;
                if (networkInfo.isConnected()) {
                    // Can only raise the flag: a connected NetworkInfo turns a false from Helper
                    // into true.
                    newNetworkState |= true;
                }
            }
        }

        // Reachable twice in a row sends false before true, so native code sees a change.
        if (m_oldNetworkState && newNetworkState) {
            reachabilityCallback(false);
        }

        reachabilityCallback(newNetworkState);
        m_oldNetworkState = newNetworkState;
    }

    public native void reachabilityCallback(boolean val);
}

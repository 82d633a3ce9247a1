package com.alnolia.DeviceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.alnolia.dfs.AppActivity;

import engine.Natives;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private Activity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void deviceAndAppInfoComeFromBuildPackageAndManifest() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        activity.getPackageManager().setInstallerPackageName("com.alnolia.dfs", "com.android.vending");
        assertEquals(Build.MODEL, Helper.getDeviceModel());
        assertEquals(Build.MANUFACTURER, Helper.getDeviceOEM());
        assertEquals(Build.VERSION.RELEASE, Helper.getDeviceOSVersion());
        assertEquals("a1b2c3", Helper.getAndroidId());
        assertEquals("com.alnolia.dfs", Helper.getApplicationPackageName(activity));
        assertEquals("DFS", Helper.getApplicationName());
        assertEquals("1.25", Helper.getAppVersionName());
        assertEquals("com.android.vending", Helper.getInstallerStoreName());
        // The app targets 23, so runtime permissions apply and telephony is not read.
        assertEquals("", Helper.getOperator());
    }

    @Test
    public void allowedPermissionsListsGrantedEntriesInOrder() {
        assertEquals("", Helper.getAllowedPermissions());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA);
        assertEquals("android.permission.CAMERA,android.permission.ACCESS_COARSE_LOCATION",
                Helper.getAllowedPermissions());
    }

    @Test
    public void numbersAreGroupedWholeAndCurrencyFollowsTheLocale() {
        assertEquals("1,235", Helper.getNumberInFormat("1234.6"));
        assertEquals("-1", Helper.getNumberInFormat("twelve"));
        assertEquals("$", Helper.getCurrencySymbol());
        assertEquals("USD", Helper.getCurrencyCode());
    }

    @Test
    public void networkStateNeedsThePermissionAndNamesTheType() {
        assertFalse(Helper.isNetworkAvailable());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        assertTrue(Helper.isNetworkAvailable());
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("WIFI", Helper.getNetworkType());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 13, true, NetworkInfo.State.CONNECTED));
        assertEquals("3G", Helper.getNetworkType());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("NA", Helper.getNetworkType());
        assertFalse(Helper.isNetworkAvailable());
    }

    @Test
    public void deepLinkSendsExtrasAndQueryAsJson() {
        Natives.calls.clear();
        Helper.ParseIntent(new Intent().putExtra("src", "push"));
        Helper.ParseIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dfs://open?level=3&mode=hard")).putExtra("src", "push"));
        assertEquals("[deepIntegratedMessageRecieved({\"src\":\"push\",\"level\":\"3\",\"mode\":\"hard\"})]",
                Natives.calls.toString());
    }

    @Test
    public void connectivityChangeReportsTheNewState() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        Natives.calls.clear();
        NetworkChangedReceiver receiver = new NetworkChangedReceiver();
        receiver.onReceive(activity, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("[reachabilityCallback(true)]", Natives.calls.toString());
    }
}

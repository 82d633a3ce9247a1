/*
 * Checks Helper's device, app, permission, number, network, deep-link, snapshot, usage and image
 * functions, and OLog's file writing, against a Robolectric device. Each test builds a fresh
 * AppActivity, so PluginWrapper holds a context before any Helper call. Helper reads the system
 * through that context. Its reports to the engine are checked as the ordered text that
 * Natives.calls records.
 */
package com.alnolia.DeviceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.alnolia.dfs.AppActivity;

import engine.Natives;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private Activity activity;

    @Before
    public void start() {
        // setup() runs onCreate, so PluginWrapper.init has the activity before any Helper call
        // below.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void deviceAndAppInfoComeFromBuildPackageAndManifest() {
        // The Android id and installer are set in the platform's own stores, so the asserts show
        // that Helper reads them from there.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        activity.getPackageManager().setInstallerPackageName("com.alnolia.dfs", "com.android.vending");
        assertEquals(Build.MODEL, Helper.getDeviceModel());
        assertEquals(Build.MANUFACTURER, Helper.getDeviceOEM());
        assertEquals(Build.VERSION.RELEASE, Helper.getDeviceOSVersion());
        assertEquals("a1b2c3", Helper.getAndroidId());
        assertEquals("com.alnolia.dfs", Helper.getApplicationPackageName(activity));
        // "DFS" and "1.25" are the app's label and version name as Helper reads them from the
        // package.
        assertEquals("DFS", Helper.getApplicationName());
        assertEquals("1.25", Helper.getAppVersionName());
        assertEquals("com.android.vending", Helper.getInstallerStoreName());
        // The app targets 23, so runtime permissions apply and telephony is not read.
        assertEquals("", Helper.getOperator());
    }

    @Test
    public void allowedPermissionsListsGrantedEntriesInOrder() {
        // With nothing granted the result is an empty string, not null.
        assertEquals("", Helper.getAllowedPermissions());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA);
        // CAMERA comes before ACCESS_COARSE_LOCATION although they were granted the other way
        // round, so the order is Helper's own and not the grant order. Entries are joined by
        // commas with no spaces.
        assertEquals("android.permission.CAMERA,android.permission.ACCESS_COARSE_LOCATION",
                Helper.getAllowedPermissions());
    }

    @Test
    public void numbersAreGroupedWholeAndCurrencyFollowsTheLocale() {
        // 1234.6 is rounded to the whole number 1235 and grouped by thousands. Text that does not
        // parse gives "-1" rather than an exception.
        assertEquals("1,235", Helper.getNumberInFormat("1234.6"));
        assertEquals("-1", Helper.getNumberInFormat("twelve"));
        // The symbol and code follow the default locale, which gives "$" and "USD" here.
        assertEquals("$", Helper.getCurrencySymbol());
        assertEquals("USD", Helper.getCurrencyCode());
    }

    @Test
    public void networkStateNeedsThePermissionAndNamesTheType() {
        // Without ACCESS_NETWORK_STATE the check answers false even though the shadow has a
        // network.
        assertFalse(Helper.isNetworkAvailable());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        assertTrue(Helper.isNetworkAvailable());
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi network is named "WIFI", and the mobile network below, with subtype 13, is named
        // "3G".
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("WIFI", Helper.getNetworkType());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 13, true, NetworkInfo.State.CONNECTED));
        assertEquals("3G", Helper.getNetworkType());
        // With no active network the type is "NA" and availability is false, even though the
        // permission is still granted.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("NA", Helper.getNetworkType());
        assertFalse(Helper.isNetworkAvailable());
    }

    @Test
    public void deepLinkSendsExtrasAndQueryAsJson() {
        Natives.calls.clear();
        // An intent with extras but no data URI sends nothing. The second intent sends one message
        // whose JSON holds the extras first and then each query parameter, all as strings.
        Helper.ParseIntent(new Intent().putExtra("src", "push"));
        Helper.ParseIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dfs://open?level=3&mode=hard")).putExtra("src", "push"));
        assertEquals("[deepIntegratedMessageRecieved({\"src\":\"push\",\"level\":\"3\",\"mode\":\"hard\"})]",
                Natives.calls.toString());
    }

    @Test
    public void connectivityChangeReportsTheNewState() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        Natives.calls.clear();
        // The receiver is called directly, so only its own reports appear. The permission granted
        // above makes the network count as connected, and the first call reports true once.
        NetworkChangedReceiver receiver = new NetworkChangedReceiver();
        receiver.onReceive(activity, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        receiver.onReceive(activity, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Still connected after being connected: false, then true.
        assertEquals("[reachabilityCallback(true), reachabilityCallback(false), reachabilityCallback(true)]",
                Natives.calls.toString());
    }

    @Test
    public void logLinesReachTheFileOnlyWhileFileWritingIsOn() throws Exception {
        File log = new File(activity.getFilesDir(), "AppLog.txt");
        // File writing is off at the start, so this line does not create AppLog.txt.
        OLog.OLOG_I("Game", "not written");
        assertFalse(log.exists());
        OLog.setFileWrite(true);
        OLog.OLOG_W("Game", "saved");
        OLog.OLOG_E("", "no tag");
        OLog.OLOG_D("Game", "");
        OLog.setFileWrite(false);
        OLog.OLOG_V("Game", "off again");
        // The whole file must be one line, so the empty-tag and empty-message lines are left out,
        // as is the line logged after writing is turned off. The line holds a timestamp starting
        // with a four-digit year, then the tag and the message, separated by tabs.
        assertTrue(read(log).matches("\\d{4}-[^\t\n]+\tGame\tsaved\n"));
    }

    @Test
    public void snapshotWritesTheThreadAndAppInfoReports() throws Exception {
        // The reports land in a Logs folder at the root of external storage.
        Helper.createSnapshot();
        File logs = new File(Environment.getExternalStorageDirectory(), "Logs");
        assertTrue(read(new File(logs, "ThreadState.txt")).contains("Thread id = "));
        // AppInfo.txt holds the app name on one line and "version: " with the version name on the
        // next.
        assertTrue(read(new File(logs, "AppInfo.txt")).contains("DFS\nversion: 1.25"));
    }

    /**
     * Reads a whole file as UTF-8 text; it is used both for the reports and to compare copied
     * image bytes.
     */
    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void deviceStatsComeFromActivityManagerProcStatAndTrafficStats() throws Exception {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // 5 GiB total and 1 GiB available give 4294967296 bytes used, which is 5368709120 minus
        // 1073741824. Both normalizeMem outputs fit steps of 1024: 1536 bytes gives 1.5 KB, and
        // the total gives 5.0 GB.
        mi.totalMem = 5368709120L;
        mi.availMem = 1073741824L;
        mi.lowMemory = true;
        mi.threshold = 268435456L;
        shadowOf(am).setMemoryInfo(mi);
        assertEquals(4294967296L, Helper.usedMemory());
        assertEquals("5.0 GB", Helper.normalizeMem(Helper.totalMemory()));
        assertEquals("1.5 KB", Helper.normalizeMem(1536L));
        // lowMemory and threshold come straight from the MemoryInfo set above.
        assertTrue(Helper.isLowMemory());
        assertEquals(268435456L, Helper.thresholdMemory());
        ShadowTrafficStats.setTotalRxBytes(1000);
        assertEquals(1000, Helper.getTotalNetworkUsage(false));
        // This call only sets the baseline at 1000. Once received bytes reach 1600, the next call
        // returns the difference, 600.
        Helper.getCurrentNetworkUsage(false);
        ShadowTrafficStats.setTotalRxBytes(1600);
        assertEquals(600, Helper.getCurrentNetworkUsage(false));
        // A foreground process named after the package makes isAppOnForeground true.
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo("com.alnolia.dfs", 1, null);
        game.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(am).setProcesses(Collections.singletonList(game));
        assertTrue(Helper.isAppOnForeground());
        // Every core busy in user code while /proc/stat is sampled.
        AtomicBoolean busy = new AtomicBoolean(true);
        // One spinning thread per core keeps user time high while getCpuUsage samples /proc/stat.
        // The flag stops the threads once the sample is taken.
        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
            new Thread(() -> { while (busy.get()) { } }).start();
        }
        float cpu = Helper.getCpuUsage();
        busy.set(false);
        // The reading is a percentage, so a fully loaded device must give more than 50 and at most
        // 100.
        assertTrue("cpu " + cpu, cpu > 50 && cpu <= 100);
    }

    @Test
    public void imagesAreCopiedToExternalStorageAndRecompressedAsJpeg() throws Exception {
        File picture = new File(activity.getFilesDir(), "picture.png");
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
                new FileOutputStream(picture));
        String external = Environment.getExternalStorageDirectory().toString();
        // The copy goes to the external storage root under the same file name, byte for byte, and
        // its path is returned.
        assertEquals(external + "/picture.png", Helper.saveAndGetExternalImagePath(picture.getPath()));
        assertEquals(read(picture), read(new File(external, "picture.png")));
        // A path starting with "assets/" is read from the app's assets instead of the file system.
        assertEquals(external + "/badge.png", Helper.saveAndGetExternalImagePath("assets/badge.png"));
        assertEquals(new String(activity.getAssets().open("badge.png").readAllBytes(), StandardCharsets.UTF_8),
                read(new File(external, "badge.png")));
        // A missing source file gives an empty path.
        assertEquals("", Helper.saveAndGetExternalImagePath("/no/such.png"));
        // compressImg rewrites the file in place as JPEG, whose data starts with the bytes ff d8,
        // and keeps the 40-pixel width.
        Helper.compressImg(picture.getPath());
        byte[] jpeg = Files.readAllBytes(picture.toPath());
        assertEquals("ffd8", String.format("%02x%02x", jpeg[0], jpeg[1]));
        assertEquals(40, BitmapFactory.decodeFile(picture.getPath()).getWidth());
    }
}

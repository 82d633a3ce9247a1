/*
 * Stand-in for the game engine's C++ side, which implements the plug-ins' native methods and is
 * not part of this code. Under Robolectric, Android's host here, each nested shadow below (listed
 * under shadows= in robolectric.properties) takes the natives of one class: every callback is
 * recorded in order, where tests and the runner read it, and printed. OLog's natives answer the
 * current time and a log file in the app's files folder.
 * ProcessMemory fills a gap of the host: ActivityManager.getProcessMemoryInfo answers null under
 * Robolectric, so it answers with this process's real memory instead.
 */
package engine;

import android.app.ActivityManager;
import android.os.Debug;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowBroadcastReceiver;

public class Natives {
    /** Each native callback received, as "name(arg, arg)". */
    public static final List<String> calls = new CopyOnWriteArrayList<String>();

    static void record(String name, Object... args) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            call.append(i > 0 ? ", " : "").append(args[i]);
        }
        calls.add(call.append(')').toString());
        System.out.println("native " + call);
    }

    @Implements(com.alnolia.DeviceHelper.Helper.class)
    public static class HelperNatives {
        @Implementation
        protected static void onLocationUpdate(String lat, String lng) {
            record("onLocationUpdate", lat, lng);
        }

        @Implementation
        protected static void deviceIdCb(String deviceId) {
            record("deviceIdCb", deviceId);
        }

        @Implementation
        protected static void deepIntegratedMessageRecieved(JSONObject deepLinkKeyValues) {
            record("deepIntegratedMessageRecieved", deepLinkKeyValues);
        }
    }

    @Implements(com.alnolia.DeviceHelper.NetworkChangedReceiver.class)
    public static class NetworkChangedReceiverNatives extends ShadowBroadcastReceiver {
        @Implementation
        protected void reachabilityCallback(boolean val) {
            record("reachabilityCallback", val);
        }
    }

    @Implements(com.alnolia.DeviceHelper.OLog.class)
    public static class OLogNatives {
        @Implementation
        protected String getTimeStamp() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        }

        @Implementation
        protected String getLogFileName() {
            return new File(RuntimeEnvironment.getApplication().getFilesDir(), "AppLog.txt").getPath();
        }
    }

    @Implements(className = "com.alnolia.DeviceHelper.ProfilerHelper")
    public static class ProfilerHelperNatives {
        @Implementation
        protected void memUsageCallback(String used, String total) {
            record("memUsageCallback", used, total);
        }

        @Implementation
        protected void cpuUsageCallback(String cpu) {
            record("cpuUsageCallback", cpu);
        }

        @Implementation
        protected void nwSentCallback(String current, String total) {
            record("nwSentCallback", current, total);
        }

        @Implementation
        protected void nwRcvdCallback(String current, String total) {
            record("nwRcvdCallback", current, total);
        }
    }

    @Implements(org.cocos2dx.plugin.GCMHelper.class)
    public static class GCMHelperNatives {
        @Implementation
        protected static void onPushTokenReceived(String pushToken) {
            record("onPushTokenReceived", pushToken);
        }
    }

    @Implements(org.cocos2dx.plugin.AdsWrapper.class)
    public static class AdsWrapperNatives {
        @Implementation
        protected static void nativeOnAdsResult(String ID, int code, String msg) {
            record("nativeOnAdsResult", ID, code, msg);
        }

        @Implementation
        protected static void nativeOnAlnoliaAdsResult(String ID, int type, int code, String msg) {
            record("nativeOnAlnoliaAdsResult", ID, type, code, msg);
        }

        @Implementation
        protected static void nativeOnPlayerGetPoints(String ID, int points) {
            record("nativeOnPlayerGetPoints", ID, points);
        }
    }

    @Implements(ActivityManager.class)
    public static class ProcessMemory extends ShadowActivityManager {
        /** This process's resident memory, in kB, from /proc/self/status. */
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) throws Exception {
            Debug.MemoryInfo memory = new Debug.MemoryInfo();
            for (String line : Files.readAllLines(Paths.get("/proc/self/status"))) {
                if (line.startsWith("VmRSS:")) {
                    // Only otherPss is set, to the resident size in kB, so getTotalPss gives RSS;
                    // real Android reports proportional sizes split into Dalvik, native and other.
                    memory.otherPss = Integer.parseInt(line.replaceAll("\\D", ""));
                }
            }
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            // Every pid gets this one object with this process's figures, while real Android
            // answers each pid with its own.
            Arrays.fill(infos, memory);
            return infos;
        }
    }
}

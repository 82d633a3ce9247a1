/*
 * Checks ProfilerHelper's per-second reports to the engine and its network usage figures, which
 * repeat a stored delta between refreshes.
 */
package com.alnolia.DeviceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.TrafficStats;

import com.alnolia.dfs.AppActivity;

import engine.Natives;
import engine.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfilerTest {

    @Before
    public void start() {
        Robolectric.buildActivity(AppActivity.class).setup();
        Natives.calls.clear();
    }

    private static boolean ticked() {
        return Natives.calls.toString().contains("nwRcvdCallback");
    }

    @Test
    public void profilerReportsEachSecondUntilStoppedAndRestarts() throws Exception {
        // setInitNw takes the network baseline before the profiler starts.
        ProfilerHelper.setInitNw();
        ProfilerHelper.startProfiler();
        // Each tick reports CPU, memory, bytes sent and bytes received in that order, so seeing
        // nwRcvdCallback means one full tick has run.
        Wait.until(ProfilerTest::ticked);
        ProfilerHelper.stopProfiler();
        assertEquals("cpuUsageCallback", Natives.calls.get(0).substring(0, 16));
        assertTrue(Natives.calls.get(1).matches("memUsageCallback\\([1-9]\\d*, \\d+\\)"));
        assertTrue(Natives.calls.get(2).startsWith("nwSentCallback("));
        Natives.calls.clear();
        // 1.5 s is longer than one tick, so an empty call list shows that the profiler has
        // stopped.
        Thread.sleep(1500);
        assertEquals("[]", Natives.calls.toString());
        ProfilerHelper.startProfiler();
        Wait.until(ProfilerTest::ticked);
        ProfilerHelper.stopProfiler();
    }

    @Test
    public void networkDeltasRepeatForTenTicksAndRefreshOnTheEleventh() {
        // With the counters at zero, the stored delta 7 is returned for ten calls. The eleventh
        // call reads the uid's byte totals minus the last value, 1000, and stores the result,
        // which the twelfth call returns again.
        ProfilerHelper.countSecsSent = ProfilerHelper.countSecsRcvd = 0;
        ProfilerHelper.storeDataSnt = ProfilerHelper.storeDataRcvd = 7;
        ProfilerHelper.initSentData = ProfilerHelper.initRcvdData = 0;
        ProfilerHelper.lastSentData = ProfilerHelper.lastReceivedData = 1000;
        String ticks = "";
        for (int tick = 1; tick <= 12; tick++) {
            ticks += ProfilerHelper.getCurrentNetworkUsageSent() + "/" + ProfilerHelper.getCurrentNetworkUsageRcvd() + " ";
        }
        int uid = android.os.Process.myUid();
        String refreshed = (TrafficStats.getUidTxBytes(uid) - 1000) + "/" + (TrafficStats.getUidRxBytes(uid) - 1000) + " ";
        assertEquals("7/7 ".repeat(10) + refreshed + refreshed, ticks);
    }
}

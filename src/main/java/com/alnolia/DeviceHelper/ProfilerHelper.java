package com.alnolia.DeviceHelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.plugin.PluginWrapper;

class ProfilerHelper extends TimerTask{

    private static final String TAG = "ProfilerHelper";
    static Timer timer = null;
    static ProfilerHelper task = null;

    // to keep the initial state of used data
    static long initSentData = 0;
    static long initRcvdData =0;

    // to keep track of change in data over each interval
    static long lastSentData = 0;
    static long lastReceivedData = 0;
    /**
     * The network counters count 0 to 10 before resetting, so at one tick per second the deltas
     * refresh on every 11th call. The ten calls between refreshes repeat the last stored delta.
     */
    static int intervalSecs = 10;
    static int storeDataSnt = 0;
    static int storeDataRcvd = 0;
    static int countSecsSent = 0;
    static int countSecsRcvd = 0;

    public static void startProfiler() {
        if(timer == null) {
            timer =  new Timer();
        }

        if(task == null) {
            task =  new ProfilerHelper();
        }

        OLog.OLOG_I(TAG,"Starting Android Profiler, scheduling task");
        try {
            // run() is called every 1000 ms, starting immediately, on the Timer's own thread. A
            // task that has already been scheduled or cancelled cannot be scheduled again.
            timer.scheduleAtFixedRate(task, 0, 1000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void  stopProfiler() {
        if(timer != null) {
            timer.cancel();
            // After cancel no more runs happen. Nulling both lets the next startProfiler build a
            // fresh Timer and task.
            timer = null;
        }

        if(task != null) {
            task = null;
        }
    }

    /*
     * Function: memUsageCallback(String used, String total);
     * Implemented in c++ to receive memory usage in bytes.
     */
    public native void memUsageCallback(String used, String total);

    /*
     * Function: cpuUsageCallback(String cpu);
     * Implemented in c++ to receive CPU usage in %.
     */
    public native void cpuUsageCallback(String cpu);

    /*
     * Function: nwSentCallback(String current, String total);
     * Implemented in c++ to receive data sent (bytes) over the network.
     * current is data sent in the last interval, total = total data sent since start.
     */
    public native void nwSentCallback(String current, String total);

    /*
     * Function: nwRcvdCallback(String current, String total);
     * Implemented in c++ to receive data received (bytes).
     * current is data received in the last interval, total = total data received since start.
     */
    public native void nwRcvdCallback(String current, String total);



    @Override
    public void run() {
        // CPU usage
        float cpuTemp = getCpuUsage();
        String cpuUsageStr = Float.toString(cpuTemp);
        cpuUsageCallback(cpuUsageStr);
        // CPU usage ends

        // Memory Usage
        long usedMemoryTemp = usedMemory();
        long totalMemoryTemp = totalMemory();
        String usedMemoryStr = String.valueOf(usedMemoryTemp);
        String totalMemoryStr = String.valueOf(totalMemoryTemp);
        memUsageCallback(usedMemoryStr, totalMemoryStr);
        // Memory Usage ends

        // Network Usage, sent
        long currentDataSent = getCurrentNetworkUsageSent();
        long totDataSent = getTotalNetworkUsageSent();
        String currentDataStrSnt = String.valueOf(currentDataSent);
        String totDataStrSnt = String.valueOf(totDataSent);
        nwSentCallback(currentDataStrSnt, totDataStrSnt);
        // Network Usage sent ends

        // Network Usage, received
        long currentDataRcvd = getCurrentNetworkUsageRcvd();
        long totDataRcvd = getTotalNetworkUsageRcvd();
        String currentDataStrRcvd = String.valueOf(currentDataRcvd);
        String totDataStrRcvd = String.valueOf(totDataRcvd);
        nwRcvdCallback(currentDataStrRcvd, totDataStrRcvd);
        // Network Usage received ends

    }

    static float getCpuUsage() {

        float usage=0;
        Process p = null;
        try {
            p = Runtime.getRuntime().exec("top -n 1 -d 1");

            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = "";
            int pid = android.os.Process.myPid();
            while((line = in.readLine()) != null) {
                if(line.isEmpty()==false) {
                    // Tokens are split on single spaces and the non-empty ones are packed to the
                    // front. Token 0 is then read as the PID and token 2 as CPU with its last
                    // character dropped.
                    String[] arr=line.trim().split(" ");
                    // shift the non-empty tokens to the front of the array
                    int arrLen=0;
                    for(int i=0;i<arr.length;i++) {
                        if(arr[i].isEmpty()==false) {
                            arr[arrLen++]=arr[i];
                        }
                    }
                    // Lines whose tokens do not parse are skipped. If no line matches this
                    // process's PID, usage stays 0.
                    try{
                        if(Integer.parseInt(arr[0])==pid) {
                            String cpuStr=arr[2].substring(0, arr[2].length()-1);
                            usage=Float.parseFloat(cpuStr);
                            break;
                        }
                    }catch(NumberFormatException e) {
                        continue;
                    }catch (Exception e) {
                        continue;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            OLog.OLOG_E("devuser", "error occured" + e.getMessage());
            e.printStackTrace();
        } finally {
            // ends top and closes the streams that the reader wraps
            if (p != null) p.destroy();
        }
        return usage;
    }

    static long usedMemory()
    {
        final ActivityManager activityManager = (ActivityManager) PluginWrapper.getContext().getSystemService(
                Activity.ACTIVITY_SERVICE);
        final int id = android.os.Process.myPid();
        final int idArray[] = { id };

        // Get memory info for my app
        final android.os.Debug.MemoryInfo[] myMemInfo = activityManager
                .getProcessMemoryInfo(idArray);

        // We now have the memory usage for our application.

        // The values are in Kb, convert them to bytes:
        long usedMemory = myMemInfo[0].getTotalPss()*1024L;

        // PSS, which already holds the private dirty pages, in KB, scaled to bytes. For example,
        // 20000 * 1024 = 20,480,000.
        return usedMemory;
    }

    @SuppressLint("NewApi")
    static long totalMemory()
    {
        long totalMemInfo = 0l;
        try {
            // Memory information
            final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            final ActivityManager activityManager = (ActivityManager) PluginWrapper.getContext().getSystemService(
                    Activity.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);

            // totalMem needs API 16. Older devices get the fixed 10000, and any exception returns
            // 0.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                totalMemInfo =  mi.totalMem;
            else
                // return some dummy value
                totalMemInfo = 10000l;

        }catch(Exception ex)
        {
            ex.printStackTrace();
            return 0l;
        }

        return totalMemInfo;
    }

    static void setInitNw()
    {
        try {
            initSentData =  TrafficStats.getUidTxBytes(android.os.Process.myUid());
            initRcvdData =  TrafficStats.getUidRxBytes(android.os.Process.myUid());
        }catch(Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    static long getTotalNetworkUsageSent()
    {
        long txData = -1l;
        try {
            long totalLatest = TrafficStats.getUidTxBytes(android.os.Process.myUid());
            // The total is measured from the setInitNw baseline. Before setInitNw runs the
            // baseline is 0, so this is the UID's whole TrafficStats count.
            txData = totalLatest - initSentData;

        }catch(Exception ex)
        {
            ex.printStackTrace();
            return -1l;
        }

        return txData;
    }

    static long getTotalNetworkUsageRcvd()
    {
        long totalLatest;
        long rxData = -1l;
        try {
            totalLatest = TrafficStats.getUidRxBytes(android.os.Process.myUid());
            rxData = totalLatest - initRcvdData;
        }catch(Exception ex)
        {
            ex.printStackTrace();
            return -1l;
        }
        return rxData;
    }

    static  int getCurrentNetworkUsageSent()
    {
        if(countSecsSent < intervalSecs)
        {
            countSecsSent ++;
        } else  {
            countSecsSent = 0;
            try {
                long currentData =  getTotalNetworkUsageSent();
                // This is the change since the previous refresh, narrowed to int. For example,
                // totals of 5000 then 12000 give 7000.
                storeDataSnt = (int) (currentData - lastSentData);
                lastSentData =  currentData;
            }catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        return storeDataSnt;
    }

    static  int getCurrentNetworkUsageRcvd()
    {

        if(countSecsRcvd < intervalSecs)
        {
            countSecsRcvd ++;
        } else  {
            countSecsRcvd = 0;
            try {
                long currentData =  getTotalNetworkUsageRcvd();
                // Same scheme as the sent side, but with its own counter and baseline, so the two
                // refresh independently.
                storeDataRcvd = (int) (currentData -  lastReceivedData);
                lastReceivedData = currentData;
            }catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        return storeDataRcvd;
    }
}

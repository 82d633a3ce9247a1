package org.cocos2dx.plugin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins the plug-ins to the game's activity: holds its context, runs work on its threads and
 * passes its events on to the registered listeners.
 */
public class PluginWrapper {
    private static Context sContext = null;
    /**
     * This class offers no way to remove a listener, so each one stays registered for the life of
     * the process.
     */
    private static final List<PluginListener> sListeners = new ArrayList<PluginListener>();

    /**
     * Called by the activity that starts the game.
     */
    public static void init(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }

    public static void addListener(PluginListener listener) {
        sListeners.add(listener);
    }

    public static void runOnMainThread(Runnable r) {
        // The runnable is always queued behind work already on the main looper, so it never runs
        // inline, even when called from the main thread.
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * The engine's GL thread is not part of this code, so the work goes to the main looper too.
     */
    public static void runOnGLThread(Runnable r) {
        runOnMainThread(r);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Iterates over a copy so a listener can register another listener during dispatch without
        // a ConcurrentModificationException.
        for (PluginListener listener : new ArrayList<PluginListener>(sListeners)) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public static void onDestroy() {
        for (PluginListener listener : new ArrayList<PluginListener>(sListeners)) {
            listener.onDestroy();
        }
    }
}

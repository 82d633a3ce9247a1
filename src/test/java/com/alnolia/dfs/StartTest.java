/*
 * Launches AppActivity with a deep link and checks three things: PluginWrapper holds the activity,
 * the link's query reaches the engine during start, and a connectivity broadcast is reported.
 */
package com.alnolia.dfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import engine.Natives;

import org.cocos2dx.plugin.PluginWrapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchJoinsThePluginsRegistersTheReceiverAndParsesTheLink() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class,
                new Intent(Intent.ACTION_MAIN, Uri.parse("dfs://open?level=3"))).setup().get();
        assertSame(activity, PluginWrapper.getContext());
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered only when the main looper runs. With no network permission
        // granted, it reports false.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[deepIntegratedMessageRecieved({\"level\":\"3\"}), reachabilityCallback(false)]",
                Natives.calls.toString());
    }
}

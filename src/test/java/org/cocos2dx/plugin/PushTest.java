/*
 * Drives the app's GCM push path under Robolectric. GCMHelper asks for a token, and a
 * GCMIntentService started with a crafted intent plays the part of Google's answer or of a pushed
 * message. Results are read back from the native callbacks recorded in Natives.calls and from the
 * shadow NotificationManager. Each test starts a fresh AppActivity and empties the shared callback
 * list first.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.alnolia.dfs.AppActivity;
import com.google.android.gcm.GCMRegistrar;

import engine.Natives;
import engine.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private AppActivity activity;
    private NotificationManager nm;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Natives.calls is static and outlives each test, so it is emptied here to keep one test's
        // callbacks from showing in the next.
        Natives.calls.clear();
    }

    /** Delivers a GCM intent to the app's service and waits for what it reports. */
    private void deliver(Intent intent, String... extras) throws InterruptedException {
        // Extras come as key, value pairs: ("a", "1", "b", "2") puts a=1 and b=2. An odd count
        // makes extras[i + 1] run past the end of the array.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
        // Polls until either a native callback is recorded or a notification is posted, whichever
        // the delivered intent produces.
        Wait.until(() -> !Natives.calls.isEmpty() || shadowOf(nm).size() > 0);
    }

    private void message(String... extras) throws InterruptedException {
        // Clearing earlier notifications first stops the wait in deliver from ending at once on
        // the previous message's notification.
        nm.cancelAll();
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE"), extras);
    }

    @Test
    public void pushTokenIsRequestedThenAnsweredAndCached() throws Exception {
        GCMHelper.getPushToken();
        // The first request must start a REGISTER service intent aimed at the GCM service package
        // and carrying this sender id.
        Intent request = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
        assertEquals("com.google.android.gsf", request.getPackage());
        assertEquals("123456789012", request.getStringExtra("sender"));
        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION"), "registration_id", "token-1");
        GCMHelper.getPushToken();
        // With no active network the stored token must still be answered, and no further REGISTER
        // request may be started, as the last assertion checks.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        GCMHelper.getPushToken();
        assertEquals("[onPushTokenReceived(token-1), onPushTokenReceived(token-1)]", Natives.calls.toString());
        assertEquals("token-1", GCMRegistrar.getRegistrationId(activity));
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void pushMessageNotifiesWithItsLinkUnlessItsVersionsLackV1() throws Exception {
        message(GCMIntentService.MESSAGE_EXTRA, "Harvest time");
        Notification plain = shadowOf(nm).getNotification(NotificationGenerator.NOTIFICATION_ID);
        assertEquals("Harvest time", plain.extras.getString(Notification.EXTRA_TEXT));
        // A message without a link gives a notification whose tap intent carries no data URI.
        assertNull(shadowOf(plain.contentIntent).getSavedIntent().getData());
        message(GCMIntentService.MESSAGE_EXTRA, "Sale", GCMIntentService.LINK_EXTRA, "dfs://shop",
                GCMIntentService.VERSION_EXTRA, "v0_v1");
        Notification linked = shadowOf(nm).getNotification(NotificationGenerator.NOTIFICATION_ID);
        // The versions v0_v1 include v1, so the link becomes the data URI of the notification's
        // tap intent.
        assertEquals("dfs://shop", shadowOf(linked.contentIntent).getSavedIntent().getDataString());
        nm.cancelAll();
        // The service is started directly because deliver's wait ends only when a callback or
        // notification appears, and this message must produce neither.
        Robolectric.buildService(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra(GCMIntentService.MESSAGE_EXTRA, "Old").putExtra(GCMIntentService.VERSION_EXTRA, "v2_v10"))
                .create().startCommand(0, 1);
        // The sleep and the drained main looper give the service time to post anything before the
        // check that nothing was posted.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(nm).size());
    }
}

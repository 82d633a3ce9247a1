package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alnolia.dfs.AppActivity;

import engine.Natives;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private ActivityController<AppActivity> controller;
    private Activity activity;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    private Notification posted() {
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        return shadowOf(nm).getNotification(NotificationGenerator.NOTIFICATION_ID);
    }

    @Test
    public void notificationIsTitledWithTheAppNameAndShowsTheMessage() {
        NotificationGenerator.generateNotification("Your crops are ready");
        Notification notification = posted();
        assertEquals("DFS", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your crops are ready", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0x7f020012, notification.getSmallIcon().getResId());
    }

    @Test
    public void tappingALinkNotificationOpensTheGameWithTheLink() {
        NotificationGenerator.generateLinkNotification(activity, "Gift", "dfs://open?gift=7");
        Intent tap = shadowOf(posted().contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), tap.getComponent().getClassName());
        Natives.calls.clear();
        controller.newIntent(tap);
        assertEquals("[deepIntegratedMessageRecieved({\"gift\":\"7\"})]", Natives.calls.toString());
    }
}

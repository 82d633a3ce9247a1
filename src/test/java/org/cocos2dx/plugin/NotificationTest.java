/*
 * Checks NotificationGenerator's plain, icon, link and downloaded-image notifications. Each one is
 * posted under NOTIFICATION_ID through the main looper, so posted() runs the looper and expects
 * exactly one notification. The link test feeds the tap intent back into the activity, and the
 * image test serves a PNG from a local HTTP server.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.alnolia.dfs.AppActivity;

import com.sun.net.httpserver.HttpServer;

import engine.Natives;
import engine.Wait;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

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
        // A later notification replaces the earlier one, since the count stays at 1 within a test.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        return shadowOf(nm).getNotification(NotificationGenerator.NOTIFICATION_ID);
    }

    @Test
    public void notificationIsTitledWithTheAppNameAndShowsTheMessage() {
        NotificationGenerator.generateNotification("Your crops are ready");
        Notification notification = posted();
        // The title is the app name "DFS", and the text is the message passed in.
        assertEquals("DFS", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your crops are ready", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0x7f020012, notification.getSmallIcon().getResId());
        ByteArrayOutputStream icon = new ByteArrayOutputStream();
        Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, icon);
        // Passing PNG bytes sets them as the large icon.
        NotificationGenerator.generateNotification("With icon", icon.toByteArray());
        assertNotNull(posted().getLargeIcon());
    }

    @Test
    public void tappingALinkNotificationOpensTheGameWithTheLink() {
        NotificationGenerator.generateLinkNotification(activity, "Gift", "dfs://open?gift=7");
        // The intent saved inside the PendingIntent is what a tap would start.
        Intent tap = shadowOf(posted().contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), tap.getComponent().getClassName());
        Natives.calls.clear();
        // newIntent calls onNewIntent, which parses the link and sends its query to the engine as
        // JSON.
        controller.newIntent(tap);
        assertEquals("[deepIntegratedMessageRecieved({\"gift\":\"7\"})]", Natives.calls.toString());
    }

    @Test
    public void imageNotificationShowsTheDownloadedPictureOrNoneOnFailure() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /offer.png is served; any other path, such as /gone.png, gets the server's
        // not-found reply.
        server.createContext("/offer.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            NotificationGenerator.generateImageNotification(AppActivity.class.getName(), "Offer", "Half price", url + "/offer.png");
            // The picture is downloaded off the main thread, so the test waits until the
            // notification is posted.
            Wait.until(() -> shadowOf(nm).size() > 0);
            Notification withPicture = posted();
            assertEquals("Offer", withPicture.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(64, ((Bitmap) withPicture.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
            // Cancelling keeps posted()'s one-notification check valid for the second case.
            nm.cancelAll();
            NotificationGenerator.generateImageNotification(AppActivity.class.getName(), "Offer", "Half price", url + "/gone.png");
            Wait.until(() -> shadowOf(nm).size() > 0);
            // A failed download still posts the notification, just without a big picture.
            assertNull(posted().extras.getParcelable(Notification.EXTRA_PICTURE));
        } finally {
            // Stops the server even when an assert fails.
            server.stop(0);
        }
    }
}

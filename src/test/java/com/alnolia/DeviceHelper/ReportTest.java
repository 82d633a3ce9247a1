/*
 * Checks Helper's bug-report mail. With no app that handles mailto, no mail is started and a
 * failure is logged. Once such an app is registered, a screenshot call zips the reports, the logs
 * and the screenshot, and attaches the zip to an ACTION_SENDTO mail.
 */
package com.alnolia.DeviceHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.alnolia.dfs.AppActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    @Test
    public void bugReportZipsReportsLogsAndScreenshotIntoAMailWhenAMailAppIsThere() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        File dir = activity.getFilesDir();
        // Each file holds its own name, so the entry lengths below show the content is copied
        // unchanged: 10 bytes for each log and 8 for the screenshot.
        for (String name : new String[] {"AppLog.txt", "MsgLog.txt", "shot.jpg"}) {
            Files.write(new File(dir, name).toPath(), name.getBytes());
        }
        Helper.WriteEmailTo("qa@example.com", "Bug", "body", "AppState.zip");
        // No activity is started, and the failure is logged under the tag WriteToMail.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Send mail action failed!!", ShadowLog.getLogsForTag("WriteToMail").get(0).msg);

        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "Compose";
        // Registering a handler for a mailto SENDTO intent gives the mail somewhere to go.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);
        // The logs and the screenshot are read from this folder.
        Helper.setFilePath(dir.getPath());
        Helper.takeScreenshot(new File(dir, "shot.jpg").getPath(), "qa@example.com");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[] {"qa@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Bug auto-raised by AlnoliaProfiler"));
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The zip is written into a Logs folder as AppState.zip.
        assertTrue(zip.getPath().endsWith("/Logs/AppState.zip"));
        List<String> entries = new ArrayList<String>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(new File(zip.getPath()).toPath()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.add(entry.getName() + "=" + new String(in.readAllBytes()).length());
            }
        }
        // The two reports come first. The screenshot is stored as Screenshot.jpg, between the
        // message log and the app log.
        assertEquals("ThreadState.txt", entries.get(0).split("=")[0]);
        assertEquals("AppInfo.txt", entries.get(1).split("=")[0]);
        assertEquals("[MsgLog.txt=10, Screenshot.jpg=8, AppLog.txt=10]", entries.subList(2, 5).toString());
    }
}

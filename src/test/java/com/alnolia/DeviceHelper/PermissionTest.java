/*
 * Checks PermissionRequestManager and Helper's permission-bound calls. A request for a permission
 * not yet held opens a dialog that Robolectric records. answer() then grants the permission in the
 * shadow if needed and passes a result through AppActivity and PluginWrapper to the waiting
 * callers. Their replies reach the engine as recorded Natives calls or, in the last test, a local
 * list.
 */
package com.alnolia.DeviceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import com.alnolia.dfs.AppActivity;

import engine.Natives;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.plugin.PluginWrapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private AppActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        Natives.calls.clear();
    }

    /**
     * Returns the last permission dialog the activity opened, or null if it opened none.
     */
    private ShadowActivity.PermissionsRequest dialog() {
        return shadowOf(activity).getLastRequestedPermission();
    }

    private void answer(String permission, boolean granted) {
        if (granted) {
            // The grant is made before the result is delivered, so a permission check during the
            // callback already sees it.
            shadowOf(activity.getApplication()).grantPermissions(permission);
        }
        // The request code is taken from the open dialog, so the result matches the request that
        // is waiting.
        activity.onRequestPermissionsResult(dialog().requestCode, new String[] {permission},
                new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void forcedDeviceIdAsksThenAnswersTheIdOrEmpty() {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("358240051111110");
        assertEquals("", Helper.getDeviceId());
        Helper.getDeviceIdForced();
        assertEquals(Manifest.permission.READ_PHONE_STATE, dialog().requestedPermissions[0]);
        // A denial answers deviceIdCb with an empty id. After the grant, the second forced call
        // answers with the id set on the shadow.
        answer(Manifest.permission.READ_PHONE_STATE, false);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Helper.getDeviceIdForced();
        assertEquals("[deviceIdCb(), deviceIdCb(358240051111110)]", Natives.calls.toString());
    }

    @Test
    public void locationAnswersZeroOnceOnDenialAndTheLastFixOnGrant() {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(12.5);
        fix.setLongitude(77.25);
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The fix is set on every provider, so the result does not depend on which provider Helper
        // reads.
        for (String provider : lm.getAllProviders()) {
            shadowOf(lm).setLastKnownLocation(provider, fix);
        }
        Helper.getLocation();
        // A denial answers once with 0.0, 0.0.
        answer(Manifest.permission.ACCESS_COARSE_LOCATION, false);
        // Asked before, so the grant made later in settings answers at once.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Helper.getLocation();
        assertEquals("[onLocationUpdate(0.0, 0.0), onLocationUpdate(12.5, 77.25)]", Natives.calls.toString());
    }

    @Test
    public void requestsAnswerEveryWaitingCallerOnceAndAskOnlyWhenNeeded() {
        List<String> answers = new ArrayList<String>();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        PermissionRequestManager.requestPermission(Manifest.permission.ACCESS_NETWORK_STATE, (p, g) -> answers.add("granted " + g));
        // A permission already held is answered true at once, with no dialog.
        assertNull(dialog());
        PermissionRequestManager.requestPermission(Manifest.permission.CAMERA, (p, g) -> answers.add("first " + g));
        ShadowActivity.PermissionsRequest first = dialog();
        // A second caller for a permission that is already being asked waits on the same dialog,
        // and the single denial answers both callers.
        PermissionRequestManager.requestPermission(Manifest.permission.CAMERA, (p, g) -> answers.add("second " + g));
        assertSame(first, dialog());
        answer(Manifest.permission.CAMERA, false);
        // Asked before: answered at once from the current state, unless requestAgain.
        PermissionRequestManager.requestPermission(Manifest.permission.CAMERA, (p, g) -> answers.add("again " + g));
        assertSame(first, dialog());
        PermissionRequestManager.requestPermission(Manifest.permission.CAMERA, (p, g) -> answers.add("requestAgain " + g), true);
        assertNotSame(first, dialog());
        answer(Manifest.permission.CAMERA, true);
        // A result that no caller here waits for, such as another component's, answers nobody.
        activity.onRequestPermissionsResult(7, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // With no context, the request still answers its caller, with false.
        PluginWrapper.init(null);
        PermissionRequestManager.requestPermission(Manifest.permission.CAMERA, (p, g) -> answers.add("no context " + g));
        PluginWrapper.init(activity);
        assertEquals("[granted true, first false, second false, again false, requestAgain true, no context false]", answers.toString());
    }
}

package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alnolia.dfs.AppActivity;

import engine.Natives;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    static class Adapter implements InterfaceAds {
    }

    @Before
    public void start() {
        Robolectric.buildActivity(AppActivity.class).setup();
        Natives.calls.clear();
    }

    @Test
    public void adResultsReachTheEngineWithTheAdapterName() {
        Adapter adapter = new Adapter();
        AdsWrapper.onAdsResult(adapter, AdsWrapper.RESULT_CODE_AdsShown, "shown");
        AdsWrapper.onAlnoliaAdsResult(adapter, AdsWrapper.TYPE_BANNER, AdsWrapper.RESULT_CODE_AdsReceived, "received");
        AdsWrapper.onPlayerGetPoints(adapter, 40);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[nativeOnAdsResult(org/cocos2dx/plugin/AdsTest$Adapter, 1, shown), "
                + "nativeOnAlnoliaAdsResult(org/cocos2dx/plugin/AdsTest$Adapter, 0, 0, received), "
                + "nativeOnPlayerGetPoints(org/cocos2dx/plugin/AdsTest$Adapter, 40)]", Natives.calls.toString());
    }
}

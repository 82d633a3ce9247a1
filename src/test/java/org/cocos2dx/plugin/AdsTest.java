/*
 * Checks AdsWrapper's reports and its ad placement. Results reach the engine through the main
 * looper, under the adapter's class name. Each ad view is wrapped in its own container inside the
 * activity's content frame, placed by gravity and margins, and taken out again by removeView.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alnolia.dfs.AppActivity;

import engine.Natives;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * An empty adapter, needed only for its class name.
     */
    static class Adapter implements InterfaceAds {
    }

    private AppActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        Natives.calls.clear();
    }

    @Test
    public void adResultsReachTheEngineWithTheAdapterName() {
        Adapter adapter = new Adapter();
        AdsWrapper.onAdsResult(adapter, AdsWrapper.RESULT_CODE_AdsShown, "shown");
        AdsWrapper.onAlnoliaAdsResult(adapter, AdsWrapper.TYPE_BANNER, AdsWrapper.RESULT_CODE_AdsReceived, "received");
        AdsWrapper.onPlayerGetPoints(adapter, 40);
        // The reports are posted to the main looper, so nothing is recorded until it runs.
        shadowOf(Looper.getMainLooper()).idle();
        // The class name is written with slashes in place of dots, and the Alnolia result carries
        // the ad type before the result code.
        assertEquals("[nativeOnAdsResult(org/cocos2dx/plugin/AdsTest$Adapter, 1, shown), "
                + "nativeOnAlnoliaAdsResult(org/cocos2dx/plugin/AdsTest$Adapter, 0, 0, received), "
                + "nativeOnPlayerGetPoints(org/cocos2dx/plugin/AdsTest$Adapter, 40)]", Natives.calls.toString());
    }

    @Test
    public void positiveOffsetsMoveAdsRightAndDownAtEveryPosition() {
        String placed = "";
        // Covers each position from POS_CENTER to POS_BOTTOM_RIGHT, seven in all as the expected
        // string shows.
        for (int pos = AdsWrapper.POS_CENTER; pos <= AdsWrapper.POS_BOTTOM_RIGHT; pos++) {
            View ad = new View(activity);
            AdsWrapper.alnoliaBannerAdView(ad, pos, 10, 20);
            // The gravity and margins sit on the ad's container, not on the ad itself.
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) ((View) ad.getParent()).getLayoutParams();
            // An x offset of 10 becomes a left margin of 10, or a right margin of -10 at
            // right-hand positions. A y offset of 20 becomes a top margin at top positions and a
            // bottom margin of -20 elsewhere.
            placed += p.gravity + ":" + p.leftMargin + "," + p.topMargin + "," + p.rightMargin + "," + p.bottomMargin + " ";
            // Removing each ad keeps only one ad in the frame at a time.
            AdsWrapper.removeView(ad);
        }
        // Gravity: 17 centre, 49 top centre, 51 top left, 53 top right, 81 bottom centre, 83 bottom left, 85 bottom right.
        assertEquals("17:10,0,0,-20 49:10,20,0,0 51:10,20,0,0 53:0,20,-10,0 81:10,0,0,-20 83:10,0,0,-20 85:0,0,-10,-20 ",
                placed);
    }

    @Test
    public void adsGoAboveTheGameViewAtTheirSizeAndScaleAndComeOutAgain() {
        FrameLayout frame = activity.findViewById(android.R.id.content);
        View game = frame.getChildAt(0);
        float density = activity.getResources().getDisplayMetrics().density;
        View plain = new View(activity);
        View banner = new View(activity);
        View rectangle = new View(activity);
        View vmax = new View(activity);
        AdsWrapper.addAdView(plain, AdsWrapper.POS_TOP);
        AdsWrapper.alnoliaBannerAdView(banner, AdsWrapper.POS_BOTTOM, 0, 0);
        AdsWrapper.alnoliaRectangleAdView(rectangle, 300, 250, 600, 400, AdsWrapper.POS_CENTER, 0, 0);
        // This ad is asked to fit 300x250 into 150x125, half its size, so under the rule below it
        // keeps a scale of 1.
        AdsWrapper.vmaxRectangleView(vmax, 300, 250, 150, 125, AdsWrapper.POS_TOP_LEFT, 0, 0);
        // The frame holds the game view plus four ad containers. The game view stays first, so the
        // ads draw above it.
        assertEquals(5, frame.getChildCount());
        assertSame(game, frame.getChildAt(0));
        ViewGroup.LayoutParams size = ((View) rectangle.getParent()).getLayoutParams();
        // The rectangle's container takes the target size, 600x400. The ad's scale factor 1.6
        // equals 400/250, the smaller of the height ratio and the width ratio 600/300 = 2; the
        // assert divides it by the screen density.
        assertEquals("600x400", size.width + "x" + size.height);
        assertEquals(1.6f / density, rectangle.getScaleX(), 0.001f);
        // vmax ads only grow, from their top-left corner.
        assertEquals(1f, vmax.getScaleX(), 0.001f);
        assertEquals(0f, vmax.getPivotX(), 0.001f);
        for (View ad : new View[] {plain, banner, rectangle, vmax}) {
            assertSame(frame, ad.getParent().getParent());
            AdsWrapper.removeView(ad);
        }
        assertEquals(1, frame.getChildCount());
        activity.finish();
        // After the activity finishes, adding an ad does nothing.
        AdsWrapper.addAdView(plain, AdsWrapper.POS_TOP);
        assertEquals(1, frame.getChildCount());
    }
}

/*
 * Places ad views on the current activity's screen and forwards ad events to native code. Every
 * placement method first returns if the activity from PluginWrapper.getContext() is finishing or
 * destroyed. When the content view is a FrameLayout, the ad is wrapped in a transparent
 * RelativeLayout that is inserted into that frame; otherwise the ad is added directly through the
 * WindowManager as a non-focusable panel. The two setPosition overloads turn a POS_ code and h/v
 * offsets into gravity plus margins or window x/y, and removeView undoes either route. The
 * callback methods hop onto the GL thread and pass the adapter's class name, with dots turned into
 * slashes, to the native methods.
 */
package org.cocos2dx.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

@SuppressLint("NewApi")
public class AdsWrapper {

    /**
     * Result codes for the code argument; the callbacks below forward whatever int they receive
     * without checking it against these.
     */
    public static final int RESULT_CODE_AdsReceived = 0;
    public static final int RESULT_CODE_AdsShown = 1;
    public static final int RESULT_CODE_AdsDismissed = 2;
    public static final int RESULT_CODE_PointsSpendSucceed = 3;
    public static final int RESULT_CODE_PointsSpendFailed = 4;
    public static final int RESULT_CODE_NetworkError = 5;
    public static final int RESULT_CODE_UnknownError = 6;

    /**
     * Position codes read by setPosition; a value outside 0..6 matches no case there and leaves
     * gravity, margins and offsets at their defaults.
     */
    public static final int POS_CENTER = 0;
    public static final int POS_TOP = 1;
    public static final int POS_TOP_LEFT = 2;
    public static final int POS_TOP_RIGHT = 3;
    public static final int POS_BOTTOM = 4;
    public static final int POS_BOTTOM_LEFT = 5;
    public static final int POS_BOTTOM_RIGHT = 6;

    public static final int TYPE_BANNER = 0;
    public static final int TYPE_RECTANGLE = 1;
    public static final int TYPE_INTERESTITIAL = 2;

    /**
     * Ignores pos: the wrapper is added with unspecified gravity and no margins, so it sits at the
     * frame's top-left, and the ad fills the wrapper.
     */
    public static void addAdView(View adView, int pos) {
        Activity act = (Activity) PluginWrapper.getContext();
        boolean isDestroyed = false;
        // Activity.isDestroyed exists only from API 17; on older devices only isFinishing is
        // checked.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isDestroyed = act.isDestroyed();
        }
        if (isDestroyed || act.isFinishing())
            return;
        // The switch has only a default label, so every pos value takes the same path.
        switch (pos) {
            default:

                View view = ((Activity) PluginWrapper.getContext())
                        .getWindow().getDecorView()
                        .findViewById(android.R.id.content);
                if (view instanceof FrameLayout) {
                    FrameLayout frame = (FrameLayout) view;

                    // removeView later finds this wrapper as adView.getParent(), so the ad must
                    // stay its direct child.
                    RelativeLayout lay = new RelativeLayout(adView.getContext());
                    lay.setBackgroundColor(PluginWrapper.getContext()
                            .getResources()
                            .getColor(android.R.color.transparent));
                    RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT);
                    lay.addView(adView, relParams);

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);

                    // Index 1 puts the wrapper just after the frame's first child, above the game
                    // view. The frame must already hold at least one child, or ViewGroup throws
                    // for an out-of-range index.
                    frame.addView(lay, 1, params);
                } else {
                    // Fallback route: the ad becomes its own panel window with no wrapper, which
                    // is the case removeView handles with WindowManager.removeView.
                    WindowManager windowManager = (WindowManager) PluginWrapper
                            .getContext().getSystemService(
                                    Context.WINDOW_SERVICE);
                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

                    layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
                    layoutParams.width = LayoutParams.WRAP_CONTENT;
                    layoutParams.height = LayoutParams.WRAP_CONTENT;
                    // Not focusable, so key input and focus stay with the activity's own window.
                    layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    windowManager.addView(adView, layoutParams);
                }
        }
    }

    /**
     * Like addAdView, but the ad keeps WRAP_CONTENT inside its wrapper and is offset by pos, h and
     * v through setPosition. In the window route the same offsets become window x/y.
     */
    public static void alnoliaBannerAdView(View adView, int pos, int h, int v) {

        Activity act = (Activity) PluginWrapper.getContext();
        boolean isDestroyed = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isDestroyed = act.isDestroyed();
        }
        if (isDestroyed || act.isFinishing())
            return;
        View view = ((Activity) PluginWrapper.getContext())
                .getWindow().getDecorView()
                .findViewById(android.R.id.content);
        if (view instanceof FrameLayout) {
            FrameLayout frame = (FrameLayout) view;

            RelativeLayout relLay = new RelativeLayout(adView.getContext());
            relLay.setBackgroundColor(PluginWrapper.getContext()
                    .getResources()
                    .getColor(android.R.color.transparent));
            RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            relLay.addView(adView, relParams);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);

            // The params are finished before addView, so the first layout already uses the final
            // gravity and margins.
            setPosition(params, pos, h, v);
            frame.addView(relLay, 1, params);
        } else {
            WindowManager windowManager = (WindowManager) PluginWrapper
                    .getContext().getSystemService(
                            Context.WINDOW_SERVICE);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
            layoutParams.width = LayoutParams.WRAP_CONTENT;
            layoutParams.height = LayoutParams.WRAP_CONTENT;
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

            setPosition(layoutParams, pos, h, v);
            windowManager.addView(adView, layoutParams);
        }

    }

    /**
     * Reserves a box of rw by rh pixels, then scales an ad designed at w by h dp to fit inside it
     * with its aspect ratio kept. At density 2.0 with w=300, h=250, rw=600, rh=400, the dp size is
     * 600 by 500 px, so scaleX is 1.0, scaleY is 0.8, and the ad is drawn at 0.8.
     */
    @SuppressLint("NewApi")
    public static void alnoliaRectangleAdView(View adView, int w, int h, int rw,
            int rh, int pos, int ho, int vo) {

        Activity act = (Activity) PluginWrapper.getContext();
        boolean isDestroyed = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isDestroyed = act.isDestroyed();
        }
        if (isDestroyed || act.isFinishing())
            return;
        Context context = PluginWrapper.getContext();
        View view = ((Activity) PluginWrapper.getContext())
                .getWindow().getDecorView()
                .findViewById(android.R.id.content);

        if (view instanceof FrameLayout) {
            FrameLayout frame = (FrameLayout) view;

            RelativeLayout lay = new RelativeLayout(adView.getContext());
            lay.setBackgroundColor(PluginWrapper.getContext()
                    .getResources()
                    .getColor(android.R.color.transparent));
            RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            lay.addView(adView, relParams);

            // The ad fills the wrapper with MATCH_PARENT, so its unscaled layout size is exactly
            // rw by rh.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rw,
                    rh);
            setPosition(params, pos, ho, vo);
            frame.addView(lay, 1, params);

        } else {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

            layoutParams.width = rw;
            layoutParams.height = rh;
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            setPosition(layoutParams, pos, ho, vo);
            windowManager.addView(adView, layoutParams);

        }

        // View.setScaleX/Y exist only from API 11; on older devices the ad stays unscaled in its
        // box.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // An int divided by a float gives float division. If w is 0 the divisor is 0, scaleX
            // becomes Infinity, and the min below falls back to scaleY.
            float scaleX = rw
                    / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, w,
                            context.getResources().getDisplayMetrics());
            float scaleY = rh
                    / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h,
                            context.getResources().getDisplayMetrics());
            // Taking the smaller ratio keeps the whole ad inside the box, and one shared factor
            // keeps its proportions.
            float scale = Math.min(scaleX, scaleY);
            // The pivot is left at its default, the view centre, so the ad shrinks or grows around
            // its middle.
            adView.setScaleX(scale);
            adView.setScaleY(scale);
        }
    }

    /**
     * Same placement as alnoliaRectangleAdView, but scaling grows the ad from its top-left corner
     * and never shrinks it.
     */
    public static void vmaxRectangleView(View adView, int w, int h, int rw,
            int rh, int pos, int ho, int vo) {
        Activity act = (Activity) PluginWrapper.getContext();
        boolean isDestroyed = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isDestroyed = act.isDestroyed();
        }
        if (isDestroyed || act.isFinishing())
            return;
        Context context = PluginWrapper.getContext();
        View view = ((Activity) PluginWrapper.getContext())
                .getWindow().getDecorView()
                .findViewById(android.R.id.content);

        if (view instanceof FrameLayout) {
            FrameLayout frame = (FrameLayout) view;

            RelativeLayout lay = new RelativeLayout(adView.getContext());
            lay.setBackgroundColor(PluginWrapper.getContext()
                    .getResources()
                    .getColor(android.R.color.transparent));
            RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            lay.addView(adView, relParams);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rw,
                    rh);
            setPosition(params, pos, ho, vo);
            frame.addView(lay, 1, params);

        } else {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

            layoutParams.width = rw;
            layoutParams.height = rh;
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            setPosition(layoutParams, pos, ho, vo);
            windowManager.addView(adView, layoutParams);

        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            float scaleX = rw
                    / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, w,
                            context.getResources().getDisplayMetrics());
            float scaleY = rh
                    / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h,
                            context.getResources().getDisplayMetrics());
            float scale = Math.min(scaleX, scaleY);
            adView.setPivotX(0);
            adView.setPivotY(0);
            // A scale of 1 or less changes nothing, and any scale set earlier on this view is kept
            // rather than reset. At density 2.0, 300x250 dp in a 600x400 box gives 0.8, so no
            // scale is applied; a 900x750 box gives 1.5 and the ad grows.
            if (scale > 1) {
                adView.setScaleX(scale);
                adView.setScaleY(scale);
            }
        }
    }

    /**
     * Gravity picks the frame edge and margins shift away from it. The signs are arranged so that
     * a positive h always moves the view right and a positive v always moves it down. For
     * POS_BOTTOM_RIGHT with h=10 and v=20, the margins are right -10 and bottom -20, pushing the
     * view 10px right and 20px down past the corner.
     */
    private static void setPosition(FrameLayout.LayoutParams layoutParams,
            int pos, int h, int v) {
        switch (pos) {
        case POS_CENTER:
            // For centred gravity, FrameLayout adds leftMargin minus rightMargin and topMargin
            // minus bottomMargin to the centred spot, so h shifts right and a bottom margin of -v
            // shifts down by v.
            layoutParams.setMargins(h, 0, 0, -v);
            layoutParams.gravity = Gravity.CENTER;
            break;

        case POS_TOP:
            layoutParams.topMargin = v;
            layoutParams.leftMargin = h;
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            break;

        case POS_TOP_LEFT:
            layoutParams.leftMargin = h;
            layoutParams.topMargin = v;
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            break;

        case POS_TOP_RIGHT:
            layoutParams.rightMargin = -h;
            layoutParams.topMargin = v;
            layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            break;

        case POS_BOTTOM:
            layoutParams.leftMargin = h;
            layoutParams.bottomMargin = -v;
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            break;

        case POS_BOTTOM_LEFT:
            layoutParams.leftMargin = h;
            layoutParams.bottomMargin = -v;
            layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
            break;

        case POS_BOTTOM_RIGHT:
            layoutParams.rightMargin = -h;
            layoutParams.bottomMargin = -v;
            layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            break;
        }
    }

    /**
     * Window x/y count inward from whichever edge the gravity names. Negating them for right or
     * bottom gravity gives the same convention as the frame overload: a positive h moves right and
     * a positive v moves down.
     */
    private static void setPosition(WindowManager.LayoutParams layoutParams,
            int pos, int h, int v) {
        switch (pos) {

        case POS_CENTER:
            layoutParams.x = h;
            layoutParams.y = v;
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            break;

        case POS_TOP:
            layoutParams.x = h;
            layoutParams.y = v;
            layoutParams.gravity = Gravity.TOP;
            break;

        case POS_TOP_LEFT:
            layoutParams.x = h;
            layoutParams.y = v;
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            break;

        case POS_TOP_RIGHT:
            layoutParams.x = -h;
            layoutParams.y = v;
            layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            break;

        case POS_BOTTOM:
            layoutParams.x = h;
            layoutParams.y = -v;
            layoutParams.gravity = Gravity.BOTTOM;
            break;

        case POS_BOTTOM_LEFT:
            layoutParams.x = h;
            layoutParams.y = -v;
            layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
            break;

        case POS_BOTTOM_RIGHT:
            layoutParams.x = -h;
            layoutParams.y = -v;
            layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            break;
        }
    }

    /**
     * Picks its route from the current content view type, which must match the type seen when the
     * ad was added. In the frame route it removes the whole wrapper, not just the ad. A
     * window-added view has a non-null root parent, so it passes the early-return check.
     */
    public static void removeView(final View adView) {
        if (adView == null || adView.getParent() == null) {
            return;
        }
        View view = ((Activity) PluginWrapper.getContext())
                .getWindow().getDecorView()
                .findViewById(android.R.id.content);
        if (view instanceof FrameLayout) {
            // In the frame route this parent is the RelativeLayout wrapper created by the
            // placement methods.
            ViewGroup viewGroup = (ViewGroup) adView.getParent();
            if (viewGroup != null) {
                ViewGroup viewGroupParent = (ViewGroup) viewGroup.getParent();
                if (viewGroupParent != null) {
                    viewGroupParent.removeView(viewGroup);
                }

            }
        } else {
            WindowManager windowManager = (WindowManager) adView.getContext()
                    .getSystemService(Context.WINDOW_SERVICE);
            windowManager.removeView(adView);
        }

    }

    /**
     * May be called from any thread; the work is posted to the GL thread so the native side
     * receives it there. A null adapter is not checked here and only fails later, inside run.
     */
    public static void onAdsResult(final InterfaceAds curObj, final int curCode,
            final String curMsg) {
        PluginWrapper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                String name = curObj.getClass().getName();
                // Turns a JVM class name into slash form, for example "a.b.Ads" becomes "a/b/Ads";
                // a nested class keeps its '$' part.
                name = name.replace('.', '/');
                nativeOnAdsResult(name, curCode, curMsg);
            }

        });
    }

    /**
     * Same as onAdsResult, with an ad type forwarded unchanged to the native side.
     */
    public static void onAlnoliaAdsResult(final InterfaceAds curObj,
            final int curType, final int curCode, final String curMsg) {
        PluginWrapper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                String name = curObj.getClass().getName();
                name = name.replace('.', '/');
                nativeOnAlnoliaAdsResult(name, curType, curCode, curMsg);
            }
        });
    }

    public static void onPlayerGetPoints(final InterfaceAds curAdapter,
            final int curPoints) {
        PluginWrapper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                String name = curAdapter.getClass().getName();
                name = name.replace('.', '/');
                nativeOnPlayerGetPoints(name, curPoints);
            }

        });
    }

    /**
     * Implemented in the native library, which must be loaded before any callback runs, or the
     * call throws UnsatisfiedLinkError on the GL thread.
     */
    private static native void nativeOnAdsResult(String ID, int code,
            String msg);

    private static native void nativeOnAlnoliaAdsResult(String ID, int type,
            int code, String msg);

    private static native void nativeOnPlayerGetPoints(String ID, int points);

}

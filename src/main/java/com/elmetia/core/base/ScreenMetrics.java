package com.elmetia.core.base;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;

/**
 * Sizes on the screen. The frame is the SDK's window: it keeps frameRatio (its long side over its
 * short side), lies along the screen (or across it when landscape) and stays framePadding inside it.
 */
public class ScreenMetrics {
    /**
     * Must be set before measure. A ratio of 0 gives a frame of no height in portrait, or no width
     * in landscape.
     */
    public static float frameRatio;
    public static int framePadding;
    public static boolean landscape;
    public static final Rect frameRect = new Rect();
    /** The community window's page area, the status bar and the action bar above the pages. */
    public static final Rect pageBounds = new Rect();
    public static final Rect statusBarRect = new Rect();
    public static final Rect actionBarRect = new Rect();
    /** The side of a thumbnail in a reply's image grid, in pixels. */
    public static int imageSize = 200;

    /** Measures the community window, which fills the screen. */
    public static void measurePage(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The status bar's height is looked up by name. An id of 0 means the system has none, and
        // the bar is taken as 0 high.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBar = id == 0 ? 0 : context.getResources().getDimensionPixelSize(id);
        statusBarRect.set(0, 0, dm.widthPixels, statusBar);
        // The action bar is 48dp high, just under the status bar; at density 3 that is 144 px.
        actionBarRect.set(0, statusBar, dm.widthPixels, statusBar + Math.round(48 * dm.density));
        pageBounds.set(0, statusBar, dm.widthPixels, dm.heightPixels);
        // 80dp, which is 240 px at density 3.
        imageSize = Math.round(80 * dm.density);
    }

    public static void measure(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        int longSide = Math.max(dm.widthPixels, dm.heightPixels);
        // The sides follow the landscape flag, not how the device is held, so the frame is the
        // same either way.
        int screenWidth = landscape ? longSide : shortSide;
        int screenHeight = landscape ? shortSide : longSide;
        int width = screenWidth - 2 * framePadding;
        int height = screenHeight - 2 * framePadding;
        // For example, in portrait at 1080x1920 with padding 40 and ratio 1.5, the width is 1000
        // and the height is min(1840, 1500) = 1500, so the frame's top is 210.
        if (landscape) {
            width = Math.min(width, Math.round(height * frameRatio));
        } else {
            height = Math.min(height, Math.round(width * frameRatio));
        }
        int left = (screenWidth - width) / 2;
        int top = (screenHeight - height) / 2;
        frameRect.set(left, top, left + width, top + height);
    }
}

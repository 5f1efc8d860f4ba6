package com.elmetia.core.base;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;

/**
 * Sizes on the screen. The frame is the SDK's window: it keeps frameRatio (its long side over its
 * short side), lies along the screen (or across it when landscape) and stays framePadding inside it.
 */
public class ScreenMetrics {
    public static float frameRatio;
    public static int framePadding;
    public static boolean landscape;
    public static final Rect frameRect = new Rect();

    public static void measure(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        int longSide = Math.max(dm.widthPixels, dm.heightPixels);
        int screenWidth = landscape ? longSide : shortSide;
        int screenHeight = landscape ? shortSide : longSide;
        int width = screenWidth - 2 * framePadding;
        int height = screenHeight - 2 * framePadding;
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

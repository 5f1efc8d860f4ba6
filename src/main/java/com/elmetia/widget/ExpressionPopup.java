package com.elmetia.widget;

import android.content.Context;

/**
 * A page as its window sees it: the window tells it of Back and of being taken off the screen.
 */
public interface ExpressionPopup {

    /**
     * Called on Back; onWindowDetached once the window leaves the screen.
     */
    void handleBackPressed(Context context);

    void onWindowDetached(Context context);
}

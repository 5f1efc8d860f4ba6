package com.elmetia.core.base;

import android.app.Dialog;

/**
 * Owns the community's main window over the game: a full-screen dialog that the community's pages
 * open.
 */
public class PageHolder {
    static Dialog window;

    public static boolean isShowing() {
        return window != null && window.isShowing();
    }

    public static void dismiss() {
        if (window != null) {
            window.dismiss();
        }
    }
}

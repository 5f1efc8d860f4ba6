package com.elmetia.core.base;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import com.elmetia.widget.menu.PopupMenu;
import com.elmetia.widget.menu.PopupMenu2;

/**
 * Shows the SDK's popup menus, one at a time.
 */
public class PopupMenuParams {

    /** What a popup menu shows and where. */
    public static class Options {
        /** The view the menu hangs from. */
        public View anchor;
        /** The menu's width; 0 for its content's (or the bounds') width. */
        public int width;
        public int gravity;
        public int offsetX;
        public int offsetY;
        /** The entries; when null they are inflated from menuResId. */
        public PopupMenu2 menu;
        public int menuResId;
        /** The entry shown as selected, or -1. */
        public int selectedIndex = -1;
        public PopupMenu.PopupMenuListener listener;
        /** Kept as the caller sets it (1 for a page's share menu). */
        public int mode;
        /** Whether a touch outside closes the menu. */
        public boolean outsideTouchable = true;
        /** Whether the menu is centred across its anchor. */
        public boolean centerHorizontal;
        /** The room the menu may take. */
        public Rect bounds;
    }

    /**
     * The menu on screen, or null. show always replaces it, so at most one menu is open at a time.
     */
    private static PopupMenu current;

    /** Closes the menu shown before, and shows this one. */
    public static void show(Activity activity, Options options) {
        // Closes the previous menu first, because only the last one shown is kept in current.
        dismiss();
        PopupMenu2 menu = options.menu;
        if (menu == null) {
            menu = new PopupMenu2(activity);
            activity.getMenuInflater().inflate(options.menuResId, menu);
            // The inflated entries are kept in options, so showing the same options again reuses
            // them.
            options.menu = menu;
        }
        // Without an anchor, the menu hangs from the window's decor view.
        View anchor = options.anchor != null ? options.anchor : activity.getWindow().getDecorView();
        current = new PopupMenu(activity, menu, options.listener, options.width, options.selectedIndex, options.bounds);
        current.setOutsideTouchable(options.outsideTouchable);
        int offsetX = options.offsetX;
        // Centring needs a set width, so with width 0 offsetX stays as given. For example, an
        // anchor 300 wide and a width of 200 add 50 to offsetX.
        if (options.centerHorizontal && options.width > 0) {
            offsetX += (anchor.getWidth() - options.width) / 2;
        }
        current.show(anchor, options.gravity, offsetX, options.offsetY);
    }

    public static void dismiss() {
        if (current != null) {
            // current is cleared before the dismiss, so a dismiss() reached from the menu's own
            // dismiss finds nothing left to close.
            PopupMenu shown = current;
            current = null;
            shown.dismiss();
        }
    }
}

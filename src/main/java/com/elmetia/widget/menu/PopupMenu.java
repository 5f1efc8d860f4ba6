/*
 * Builds a focusable PopupWindow around a ListView whose adapter draws a copy of the menu's
 * visible items, taken at construction. The width, the bounds and show decide the window's size
 * and position. A tap on an enabled item first dismisses the window. The item's own click listener
 * then gets the first chance to handle the tap, and only if it does not consume it is the
 * PopupMenuListener told. Every dismissal of the window, however it happens, reaches
 * listener.onDismiss.
 */
package com.elmetia.widget.menu;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elmetia.sdk.R;

import java.util.ArrayList;

/**
 * A shown popup menu: the visible entries of a PopupMenu2 in a list under (or beside) an anchor.
 * A tap closes it and tells the listener which entry was picked.
 */
public class PopupMenu {

    public interface PopupMenuListener {

        void onMenuItemClick(PopupMenu menu, MenuItem item);

        /**
         * Empty by default, so listeners need only handle clicks.
         */
        default void onDismiss(PopupMenu menu) {
        }
    }

    private final PopupWindow window;
    private final PopupMenu2 menu;

    public PopupMenu(Context context, PopupMenu2 menu, final PopupMenuListener listener, int width,
            int selectedIndex, Rect bounds) {
        this.menu = menu;
        // A copy taken once: items hidden, shown or added later are not reflected, and list
        // positions index straight into this copy.
        final ArrayList<PopupMenuItem> items = menu.getVisibleItems();
        ListView list = new ListView(context);
        list.setBackgroundResource(R.color.kt_popup_background);
        // The row at this index is highlighted; an index outside the list, such as -1, highlights
        // no row.
        final int selected = selectedIndex;
        list.setAdapter(new ArrayAdapter<PopupMenuItem>(context, android.R.layout.simple_list_item_1, items) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                PopupMenuItem item = items.get(position);
                view.setText(item.getTitle());
                // Colour, icon and enabled state are set on every call because rows are reused and
                // would otherwise keep another item's state.
                view.setTextColor(getContext().getResources().getColor(R.color.kt_popup_text));
                view.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
                view.setEnabled(item.isEnabled());
                // Both branches set a background so that a reused row does not keep a highlight.
                view.setBackgroundResource(position == selected ? R.color.kt_popup_selected : R.color.kt_popup_background);
                return view;
            }
        });
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Non-empty bounds fix the height, and also the width when none was passed: width 0 with
        // bounds of 300x400 gives a 300x400 window; null or empty bounds leave the height as wrap
        // content.
        if (bounds != null && !bounds.isEmpty()) {
            if (width <= 0) {
                width = bounds.width();
            }
            height = bounds.height();
        }
        // A width still at 0 or below falls back to wrap content; the final true makes the window
        // focusable.
        window = new PopupWindow(list, width > 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT, height, true);
        // A fully transparent background drawable gives the window a background, so outside
        // touches and the back key can dismiss it.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setOutsideTouchable(true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PopupMenuItem item = items.get(position);
                // Taps on disabled entries do nothing and leave the menu open.
                if (!item.isEnabled()) {
                    return;
                }
                // Dismissing comes first, so onDismiss fires before either click listener runs.
                dismiss();
                // If the item's own listener returns true, the PopupMenuListener is not called.
                if (item.getOnMenuItemClickListener() != null && item.getOnMenuItemClickListener().onMenuItemClick(item)) {
                    return;
                }
                if (listener != null) {
                    listener.onMenuItemClick(PopupMenu.this, item);
                }
            }
        });
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                if (listener != null) {
                    listener.onDismiss(PopupMenu.this);
                }
            }
        });
    }

    public void setOutsideTouchable(boolean touchable) {
        window.setOutsideTouchable(touchable);
        // Outside-touch dismissal and focus are switched on or off together.
        window.setFocusable(touchable);
    }

    public PopupMenu2 getMenu() {
        return menu;
    }

    /** Shows the menu under the anchor, moved by the offsets, on the gravity's side. */
    public void show(View anchor, int gravity, int offsetX, int offsetY) {
        // Only a gravity with the RIGHT bit set aligns the window to the anchor's right edge; any
        // other gravity uses the default drop-down alignment.
        if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            window.showAsDropDown(anchor, offsetX, offsetY, Gravity.RIGHT);
        } else {
            window.showAsDropDown(anchor, offsetX, offsetY);
        }
    }

    public boolean isShowing() {
        return window.isShowing();
    }

    public void dismiss() {
        // Guarded, so a call while hidden does nothing and does not fire onDismiss again.
        if (window.isShowing()) {
            window.dismiss();
        }
    }
}

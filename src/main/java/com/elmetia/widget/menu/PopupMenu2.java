/*
 * Implements the android.view.Menu interface over one ordered list of PopupMenuItem. Callers can
 * add, remove and find entries through it, and PopupMenu reads getVisibleItems when it is built.
 * Group calls match on group id and act on every item in that group. Sub-menus throw, and
 * shortcut, intent and qwerty calls do nothing. Items keep their insertion order; the order
 * argument is stored on each item but never used for sorting.
 */
package com.elmetia.widget.menu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;

/**
 * The entries a PopupMenu shows: filled by a MenuInflater from a menu resource, or item by item.
 */
public class PopupMenu2 implements Menu {
    private final Context context;
    /**
     * Insertion order is display order, and duplicate ids are allowed.
     */
    private final ArrayList<PopupMenuItem> items = new ArrayList<PopupMenuItem>();

    public PopupMenu2(Context context) {
        this.context = context;
    }

    /**
     * Appends as given, with no check for an existing id.
     */
    public void addItem(PopupMenuItem item) {
        items.add(item);
    }

    /** The entries that are visible, in order. */
    public ArrayList<PopupMenuItem> getVisibleItems() {
        // A new list on each call, so callers can change it without changing the menu.
        ArrayList<PopupMenuItem> visible = new ArrayList<PopupMenuItem>();
        for (PopupMenuItem item : items) {
            if (item.isVisible()) {
                visible.add(item);
            }
        }
        return visible;
    }

    @Override
    public MenuItem add(CharSequence title) {
        // Title-only adds use group, id and order 0, so several such items share id 0, and
        // removeItem(0) removes all of them.
        return add(0, 0, 0, title);
    }

    @Override
    public MenuItem add(int titleRes) {
        // The resource string is read once, when the item is added.
        return add(0, 0, 0, context.getString(titleRes));
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        PopupMenuItem item = new PopupMenuItem(context, groupId, itemId, order, title);
        items.add(item);
        return item;
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        return add(groupId, itemId, order, context.getString(titleRes));
    }

    @Override
    public SubMenu addSubMenu(CharSequence title) {
        // Every attempt to add a sub-menu fails at once.
        throw new UnsupportedOperationException("a popup menu has no sub-menus");
    }

    @Override
    public SubMenu addSubMenu(int titleRes) {
        throw new UnsupportedOperationException("a popup menu has no sub-menus");
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        throw new UnsupportedOperationException("a popup menu has no sub-menus");
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        throw new UnsupportedOperationException("a popup menu has no sub-menus");
    }

    @Override
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics,
            Intent intent, int flags, MenuItem[] outSpecificItems) {
        // Adds nothing and reports that no items were added.
        return 0;
    }

    @Override
    public void removeItem(int id) {
        // Walks backwards so that removing index i does not shift entries not yet checked; every
        // item with the id is removed, not only the first.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).getItemId() == id) {
                items.remove(i);
            }
        }
    }

    @Override
    public void removeGroup(int groupId) {
        // Walks backwards for the same reason and removes every member of the group.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).getGroupId() == groupId) {
                items.remove(i);
            }
        }
    }

    @Override
    public void clear() {
        items.clear();
    }

    @Override
    public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
        for (PopupMenuItem item : items) {
            if (item.getGroupId() == group) {
                item.setCheckable(checkable);
            }
        }
    }

    @Override
    public void setGroupVisible(int group, boolean visible) {
        for (PopupMenuItem item : items) {
            if (item.getGroupId() == group) {
                item.setVisible(visible);
            }
        }
    }

    @Override
    public void setGroupEnabled(int group, boolean enabled) {
        for (PopupMenuItem item : items) {
            if (item.getGroupId() == group) {
                item.setEnabled(enabled);
            }
        }
    }

    @Override
    public boolean hasVisibleItems() {
        // Only visible items count, so a menu whose items are all hidden reports none.
        return !getVisibleItems().isEmpty();
    }

    @Override
    public MenuItem findItem(int id) {
        // Returns the first match in insertion order, or null when no item has the id.
        for (PopupMenuItem item : items) {
            if (item.getItemId() == id) {
                return item;
            }
        }
        return null;
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public MenuItem getItem(int index) {
        // Indexes all items, hidden ones included, so it can differ from positions in the shown
        // list.
        return items.get(index);
    }

    @Override
    public void close() {
        // Closing goes through the static dismiss of PopupMenuParams, not through a PopupMenu that
        // shows this menu.
        com.elmetia.core.base.PopupMenuParams.dismiss();
    }

    @Override
    public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
        // Shortcuts are never handled.
        return false;
    }

    @Override
    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean performIdentifierAction(int id, int flags) {
        return false;
    }

    @Override
    public void setQwertyMode(boolean isQwerty) {
    }
}

/*
 * Holds the state of one menu entry and implements MenuItem for PopupMenu2 and PopupMenu. Setters
 * store a value and return this for chaining, and getters hand the value back. Besides the
 * MenuItem fields, an item carries an index and an arbitrary data object that callers can use to
 * map a picked entry back to their own model. Visibility and enablement both default to true; they
 * decide whether PopupMenu lists the item and whether a tap on it does anything. Action views,
 * action providers and sub-menus are accepted and ignored, and their getters return null or false.
 */
package com.elmetia.widget.menu;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/**
 * An entry of a PopupMenu2: id, title, icon, its index in a picker and the data it stands for.
 */
public class PopupMenuItem implements MenuItem {
    private final Context context;
    /**
     * Not final: setId can change the id after construction.
     */
    private int id;
    private int groupId;
    private int order;
    /**
     * Set only by callers, not tied to the item's position in the menu or list; it stays 0 until
     * set.
     */
    private int index;
    private Object data;
    private CharSequence title;
    private CharSequence titleCondensed;
    private Drawable icon;
    private Intent intent;
    private char numericShortcut;
    private char alphabeticShortcut;
    private boolean checkable;
    private boolean checked;
    /**
     * Items start visible; getVisibleItems leaves out items set to false.
     */
    private boolean visible = true;
    /**
     * Items start enabled; PopupMenu draws disabled items as disabled and ignores taps on them.
     */
    private boolean enabled = true;
    /**
     * PopupMenu consults this before its own listener, and a true return stops the dispatch there.
     */
    private OnMenuItemClickListener clickListener;

    /**
     * This public constructor leaves id, group and order at 0 and the title null; fill them
     * through the setters before adding the item with PopupMenu2.addItem.
     */
    public PopupMenuItem(Context context) {
        this.context = context;
    }

    /**
     * Package-private; PopupMenu2's add methods use it.
     */
    PopupMenuItem(Context context, int groupId, int id, int order, CharSequence title) {
        this.context = context;
        this.groupId = groupId;
        this.id = id;
        this.order = order;
        this.title = title;
    }

    /**
     * Not part of MenuItem; it returns PopupMenuItem so a chain of calls can go on.
     */
    public PopupMenuItem setId(int id) {
        this.id = id;
        return this;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    @Override
    public int getItemId() {
        return id;
    }

    @Override
    public int getGroupId() {
        return groupId;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public MenuItem setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    @Override
    public MenuItem setTitle(int title) {
        // The resource string is read once and stored as text.
        return setTitle(context.getString(title));
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    @Override
    public MenuItem setTitleCondensed(CharSequence title) {
        titleCondensed = title;
        return this;
    }

    @Override
    public CharSequence getTitleCondensed() {
        // Falls back to the full title when no condensed title has been set.
        return titleCondensed != null ? titleCondensed : title;
    }

    @Override
    public MenuItem setIcon(Drawable icon) {
        this.icon = icon;
        return this;
    }

    @Override
    public MenuItem setIcon(int iconRes) {
        // Resource 0 clears the icon instead of loading one; any other id is loaded at once.
        return setIcon(iconRes == 0 ? null : context.getResources().getDrawable(iconRes));
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }

    @Override
    public MenuItem setIntent(Intent intent) {
        this.intent = intent;
        return this;
    }

    @Override
    public Intent getIntent() {
        return intent;
    }

    @Override
    public MenuItem setShortcut(char numericChar, char alphaChar) {
        // Sets both shortcuts in one call; PopupMenu2 never acts on them.
        numericShortcut = numericChar;
        alphabeticShortcut = alphaChar;
        return this;
    }

    @Override
    public MenuItem setNumericShortcut(char numericChar) {
        numericShortcut = numericChar;
        return this;
    }

    @Override
    public char getNumericShortcut() {
        return numericShortcut;
    }

    @Override
    public MenuItem setAlphabeticShortcut(char alphaChar) {
        alphabeticShortcut = alphaChar;
        return this;
    }

    @Override
    public char getAlphabeticShortcut() {
        return alphabeticShortcut;
    }

    @Override
    public MenuItem setCheckable(boolean checkable) {
        // Checkable and checked are independent: setChecked does not require checkable, and
        // PopupMenu draws neither.
        this.checkable = checkable;
        return this;
    }

    @Override
    public boolean isCheckable() {
        return checkable;
    }

    @Override
    public MenuItem setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public MenuItem setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public MenuItem setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean hasSubMenu() {
        // Always false, matching PopupMenu2, which rejects sub-menus.
        return false;
    }

    @Override
    public SubMenu getSubMenu() {
        return null;
    }

    @Override
    public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        clickListener = listener;
        return this;
    }

    /**
     * Package-private so that PopupMenu can consult it; the value may be null.
     */
    OnMenuItemClickListener getOnMenuItemClickListener() {
        return clickListener;
    }

    @Override
    public ContextMenu.ContextMenuInfo getMenuInfo() {
        return null;
    }

    /**
     * The action-bar calls below store nothing.
     */
    @Override
    public void setShowAsAction(int actionEnum) {
    }

    @Override
    public MenuItem setShowAsActionFlags(int actionEnum) {
        return this;
    }

    @Override
    public MenuItem setActionView(View view) {
        return this;
    }

    @Override
    public MenuItem setActionView(int resId) {
        return this;
    }

    @Override
    public View getActionView() {
        return null;
    }

    @Override
    public MenuItem setActionProvider(ActionProvider actionProvider) {
        return this;
    }

    @Override
    public ActionProvider getActionProvider() {
        return null;
    }

    @Override
    public boolean expandActionView() {
        return false;
    }

    @Override
    public boolean collapseActionView() {
        return false;
    }

    @Override
    public boolean isActionViewExpanded() {
        return false;
    }

    @Override
    public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
        return this;
    }
}

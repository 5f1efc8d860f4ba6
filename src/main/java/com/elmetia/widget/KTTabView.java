/*
 * Builds one tab view per adapter item and rebuilds them all whenever the adapter reports a
 * change, keeping the selected index while it is still in range. The selection lives in selected,
 * and markSelected mirrors it into each tab's selected state. onMeasure sizes the tabs, giving
 * equal shares under auto-fit, and onLayout places them left to right from x 0 at the full height.
 */
package com.elmetia.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A row of tabs from an adapter. A tap on a tab selects it, and the item-selected listener hears
 * the new selection; a tap on the tab already selected goes to the item-click listener. With
 * auto-fit the tabs share the row's width equally; otherwise each takes its own width.
 */
public class KTTabView extends AdapterView<ListAdapter> {
    private ListAdapter adapter;
    private boolean autoFit;
    private int selected = INVALID_POSITION;
    /**
     * Registered only on the current adapter, so a change there rebuilds every tab.
     */
    private final DataSetObserver observer = new DataSetObserver() {

        @Override
        public void onChanged() {
            rebuild();
        }
    };

    public KTTabView(Context context) {
        this(context, null);
    }

    public KTTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAutoFit(boolean autoFit) {
        this.autoFit = autoFit;
        requestLayout();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unregistering the old adapter stops its later changes from rebuilding these tabs.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        rebuild();
    }

    private void rebuild() {
        removeAllViewsInLayout();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            // A null convertView means every tab view is made fresh; none is reused.
            View tab = adapter.getView(i, null, this);
            tab.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (position == selected) {
                        performItemClick(v, position, adapter.getItemId(position));
                    } else {
                        setSelection(position);
                    }
                }
            });
            // The InLayout variants add and remove views without a layout request each time; a
            // single requestLayout follows the loop.
            addViewInLayout(tab, i, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT), true);
        }
        // A selection past the new end is dropped. One still in range stays on that position, even
        // if the item there has changed.
        if (selected >= count) {
            selected = INVALID_POSITION;
        }
        markSelected();
        requestLayout();
        invalidate();
    }

    @Override
    public View getSelectedView() {
        return selected == INVALID_POSITION ? null : getChildAt(selected);
    }

    @Override
    public void setSelection(int position) {
        // A missing adapter or an out-of-range position is ignored.
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return;
        }
        boolean changed = position != selected;
        selected = position;
        markSelected();
        // The listener hears only real changes; selecting the current tab again is silent.
        if (changed && getOnItemSelectedListener() != null) {
            getOnItemSelectedListener().onItemSelected(this, getChildAt(position), position, adapter.getItemId(position));
        }
    }

    @Override
    public int getSelectedItemPosition() {
        return selected;
    }

    private void markSelected() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == selected);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int count = getChildCount();
        int height = 0;
        int total = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // Auto-fit needs a bounded width: 300 px over 7 tabs gives each exactly 42, 294 in
            // all, and the last 6 px stay empty. With no auto-fit, or an unbounded width, each tab
            // is measured at its natural width.
            int childWidth = autoFit && count > 0 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                    ? MeasureSpec.makeMeasureSpec(width / count, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(childWidth, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height = Math.max(height, child.getMeasuredHeight());
            total += child.getMeasuredWidth();
        }
        // The width is the sum of the tab widths, limited by the spec, and the height is that of
        // the tallest tab.
        setMeasuredDimension(resolveSize(total, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Padding is not applied, and every tab spans the view's full height.
            child.layout(x, 0, x + child.getMeasuredWidth(), b - t);
            x += child.getMeasuredWidth();
        }
    }
}

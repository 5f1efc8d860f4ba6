/*
 * Lays its chips out left to right and starts a new line when the next chip would pass the right
 * padding edge, leaving spacing between chips and between lines. onMeasure and onLayout apply the
 * same wrap rule, so they must change together, or chips will land on lines other than the ones
 * measured. setData replaces all chips and reapplies the stored selection index, so the selection
 * carries over to new data by position.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * A row of text chips that wraps onto more lines; one chip can be selected, and a tap on a chip
 * tells the listener its view and text.
 */
public class KTLineWrapLayout extends ViewGroup {

    public interface OnItemClickListener {
        void onItemClick(View item, String name);
    }

    private OnItemClickListener listener;
    private int selectIndex = -1;
    /**
     * 8 dp in pixels, for example 16 at density 2. It serves as the gap between chips and lines
     * and as the chips' padding.
     */
    private final int spacing;

    public KTLineWrapLayout(Context context) {
        this(context, null);
    }

    public KTLineWrapLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = Math.round(8 * context.getResources().getDisplayMetrics().density);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /** One chip per name. */
    public void setData(List<String> names) {
        removeAllViews();
        for (final String name : names) {
            TextView chip = new TextView(getContext());
            chip.setText(name);
            chip.setPadding(spacing, spacing / 2, spacing, spacing / 2);
            chip.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(v, name);
                    }
                }
            });
            addView(chip);
        }
        // Reapplies the held index to the new chips; an index past the end selects none.
        setSelectIndex(selectIndex);
    }

    public void setSelectIndex(int index) {
        selectIndex = index;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == index);
        }
    }

    public int getSelectIndex() {
        return selectIndex;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // With no width limit, chips never wrap.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = Integer.MAX_VALUE;
        }
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each chip is measured at its natural size and is never squeezed to fit the row.
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // The x check keeps a chip wider than the row alone on its own line, instead of
            // wrapping before it. Example with a 300 px row, no padding, spacing 16 and chips 120
            // wide: the first chip moves x to 136, the second ends at 256 and moves x to 272, and
            // the third would reach 392, so it wraps.
            if (x + child.getMeasuredWidth() > width - getPaddingRight() && x > getPaddingLeft()) {
                x = getPaddingLeft();
                y += lineHeight + spacing;
                lineHeight = 0;
            }
            x += child.getMeasuredWidth() + spacing;
            // widest includes the spacing after the last chip on a line.
            widest = Math.max(widest, x);
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        int height = y + lineHeight + getPaddingBottom();
        setMeasuredDimension(resolveSize(widest + getPaddingRight(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The width comes from the bounds given here, not from the measure pass.
        int width = r - l;
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x + child.getMeasuredWidth() > width - getPaddingRight() && x > getPaddingLeft()) {
                x = getPaddingLeft();
                y += lineHeight + spacing;
                lineHeight = 0;
            }
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + spacing;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
    }
}

package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * A grid as tall as all its rows (it does not scroll, for use inside a list). A touch that lands
 * on no cell goes to the listener, which may take it.
 */
public class KTNoScrollGridView extends GridView {

    public interface OnTouchInvalidPositionListener {
        /** A touch (its action) outside every cell; true when the listener took it. */
        boolean onTouchInvalidPosition(int motionEvent);
    }

    private OnTouchInvalidPositionListener invalidPositionListener;

    public KTNoScrollGridView(Context context) {
        super(context);
    }

    public KTNoScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchInvalidPositionListener(OnTouchInvalidPositionListener listener) {
        invalidPositionListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST height this large lets the grid measure every row and take their full height.
        // It is shifted by 2 because a MeasureSpec keeps its mode in the top two bits.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only when a listener is set and the grid is enabled does a touch outside every cell go
        // to the listener first.
        if (invalidPositionListener != null && isEnabled()
                && pointToPosition((int) event.getX(), (int) event.getY()) == AdapterView.INVALID_POSITION) {
            // When the listener does not take it, the grid handles the touch as usual.
            return invalidPositionListener.onTouchInvalidPosition(event.getActionMasked())
                    || super.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }
}

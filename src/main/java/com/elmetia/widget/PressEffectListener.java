package com.elmetia.widget;

import android.view.MotionEvent;
import android.view.View;

/**
 * Dims a view while it is pressed; the touch goes on to the view's own listeners.
 */
public class PressEffectListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                view.setAlpha(0.6f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.setAlpha(1f);
                break;
        }
        // Returning false leaves the touch unconsumed, so the view's own click and long-press
        // handling still run.
        return false;
    }
}

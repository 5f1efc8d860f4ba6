package com.elmetia.widget;

import android.content.Context;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

/**
 * A counting button over a view of a layout (a like button): its icon, its count, and whether
 * it is checked; checking it with animate set plays a short scale.
 */
public class ActionButton {
    /**
     * Only the view is kept; the context passed here is not stored.
     */
    private final View view;

    public ActionButton(Context context, View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    public void setIcon(int iconId) {
        // A TextView shows the icon left of its text; any other view takes it as its background.
        if (view instanceof TextView) {
            ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
        } else {
            view.setBackgroundResource(iconId);
        }
    }

    public void setCount(int count) {
        // Only a TextView can show the count; on other views this does nothing.
        if (view instanceof TextView) {
            ((TextView) view).setText(String.valueOf(count));
        }
    }

    public void setChecked(Context context, boolean checked, boolean animate) {
        view.setSelected(checked);
        // Only checking with animate plays the scale; unchecking never animates.
        if (animate && checked) {
            // Grows to 1.3 times about its centre over 150 ms; the one reversed repeat shrinks it
            // back, so 300 ms in all.
            ScaleAnimation scale = new ScaleAnimation(1f, 1.3f, 1f, 1.3f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            scale.setDuration(150);
            scale.setRepeatCount(1);
            scale.setRepeatMode(ScaleAnimation.REVERSE);
            view.startAnimation(scale);
        }
    }
}

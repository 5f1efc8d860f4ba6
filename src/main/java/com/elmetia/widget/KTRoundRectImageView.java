/*
 * Clips the image's drawing to a rounded rectangle with the set radius in pixels; at radius 0, the
 * default, it draws as a plain ImageView.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An image with rounded corners. */
public class KTRoundRectImageView extends ImageView {
    private int radius;

    public KTRoundRectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRadius(int radius) {
        this.radius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (radius > 0) {
            Path path = new Path();
            path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
            // The clip has to come before super.onDraw so that the image is drawn inside it.
            canvas.clipPath(path);
        }
        super.onDraw(canvas);
    }
}

package com.elmetia.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view for text with emoji; the emoji are shown as the system font draws them.
 */
public class KTEmojiText extends TextView {

    public KTEmojiText(Context context) {
        super(context);
    }

    public KTEmojiText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageText(String text) {
        setText(text);
    }

    /** Draws the picture in place of each place the key stands in the text. */
    public void addImageSpan(String key, Drawable drawable) {
        CharSequence text = getText();
        // An empty key is left out, as indexOf would find it at the same place forever.
        if (key == null || key.isEmpty() || text == null) {
            return;
        }
        // The copy keeps the spans already in the text.
        SpannableString spannable = new SpannableString(text);
        String plain = text.toString();
        // Bounds set by the caller are kept; empty ones become a text-sized square. drawable must
        // not be null.
        if (drawable.getBounds().isEmpty()) {
            int size = Math.round(getTextSize());
            drawable.setBounds(0, 0, size, size);
        }
        for (int at = plain.indexOf(key); at >= 0; at = plain.indexOf(key, at + key.length())) {
            // The one drawable backs every span of this key.
            spannable.setSpan(new ImageSpan(drawable), at, at + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(spannable);
    }
}

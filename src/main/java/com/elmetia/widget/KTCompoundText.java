/*
 * Turns text into spans in which every occurrence of each map key is drawn as that key's bitmap,
 * in a square as high as the text size. With null text or an empty map it falls back to the
 * parent's setImageText.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;

import java.util.Map;

/**
 * Text with pictures in it: each key of the image map found in the text is drawn as its picture,
 * scaled to the text's height.
 */
public class KTCompoundText extends KTEmojiText {
    private Map<String, Bitmap> images;

    public KTCompoundText(Context context) {
        super(context);
    }

    public KTCompoundText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextImageMap(Map<String, Bitmap> images) {
        this.images = images;
    }

    @Override
    public void setImageText(String text) {
        if (text == null || images == null || images.isEmpty()) {
            super.setImageText(text);
            return;
        }
        SpannableString spannable = new SpannableString(text);
        // For example, a text size of 14.6 px gives drawables of 15 by 15.
        int size = Math.round(getTextSize());
        for (Map.Entry<String, Bitmap> entry : images.entrySet()) {
            // An empty key would match at every index with length 0, and the search below would
            // never move forward.
            if (entry.getKey() == null || entry.getKey().isEmpty() || entry.getValue() == null) {
                continue;
            }
            int at = text.indexOf(entry.getKey());
            while (at >= 0) {
                BitmapDrawable drawable = new BitmapDrawable(getResources(), entry.getValue());
                drawable.setBounds(0, 0, size, size);
                spannable.setSpan(new ImageSpan(drawable), at, at + entry.getKey().length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The search resumes after each match, so matches of one key do not overlap: key
                // [a] in [a][a] gets spans 0–3 and 3–6.
                at = text.indexOf(entry.getKey(), at + entry.getKey().length());
            }
        }
        setText(spannable);
    }
}

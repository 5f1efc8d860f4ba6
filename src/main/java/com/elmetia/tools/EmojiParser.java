package com.elmetia.tools;

import android.content.Context;
import android.text.SpannableString;

/** Turns emoji codes into the text that shows them; the codes are the emoji's own characters. */
public class EmojiParser {
    /** The emoji the expression panel offers. */
    public static final String[] CODES = { "\ud83d\ude00", "\ud83d\ude02", "\ud83d\ude0d", "\ud83d\ude22", "\ud83d\udc4d",
            "\u2764", "\ud83c\udf89", "\ud83d\udc36" };

    /**
     * Returns the text as a SpannableString with no spans added, so the codes show as their own
     * characters.
     */
    public static CharSequence parse(Context context, CharSequence text) {
        return new SpannableString(text);
    }
}

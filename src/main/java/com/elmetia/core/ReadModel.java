package com.elmetia.core;

import android.content.Context;

import com.kryptanium.util.PreferenceUtil;

/**
 * How topic lists show topics: their full text or a summary. The user's choice is kept in the
 * preference "kt_community_read_model".
 */
public class ReadModel {
    public static final int fullText = 0;
    public static final int summary = 1;

    public static int current = saved();

    private static int saved() {
        Context context = AppContextHolder.getContext();
        return context == null ? fullText
                : PreferenceUtil.getPreferences(context).getInt("kt_community_read_model", fullText);
    }
}

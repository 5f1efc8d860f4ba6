package com.elmetia.core;

import android.content.Context;

/**
 * The activity the SDK runs in, kept from its start: its dialogs and windows are built on it.
 */
public class AppContextHolder {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context value) {
        context = value;
    }
}

package com.elmetia.analytics;

import android.content.Context;

import com.elmetia.tools.EventTracker;

public class AnalyticsHelper {

    public static void trackLoginShown(Context context) {
        EventTracker.track("login_shown");
    }
}

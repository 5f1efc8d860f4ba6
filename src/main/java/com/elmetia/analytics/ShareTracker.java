package com.elmetia.analytics;

import android.content.Context;

import com.elmetia.tools.EventTracker;

/** Tracks where shares come from (a quick share, a notification, a link, a platform). */
public class ShareTracker {

    public static void track(Context context, String source, boolean loggedIn) {
        EventTracker.track("share " + source + (loggedIn ? " user" : " guest"));
    }
}

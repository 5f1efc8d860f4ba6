package com.elmetia.tracking;

import android.content.Context;

import com.elmetia.tools.Analytics;

public class PageTracker {

    /** Records that a page was shown. */
    public static void trackPageView(Context context, String page, boolean loggedIn) {
        // Recorded under "page_view:" plus the page name.
        Analytics.record("page_view:" + page, loggedIn);
    }
}

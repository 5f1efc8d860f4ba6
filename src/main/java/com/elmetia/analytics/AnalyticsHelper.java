package com.elmetia.analytics;

import android.content.Context;

import com.elmetia.login.LoginManager;
import com.elmetia.tools.EventTracker;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsHelper {

    public static void trackLoginShown(Context context) {
        EventTracker.track("login_shown");
    }

    /** The properties every event of a feature carries: the feature, who asked, and whether it was on its own. */
    public static Map<String, Object> createProperties(String feature, boolean standalone) {
        HashMap<String, Object> props = new HashMap<String, Object>();
        props.put("feature", feature);
        props.put("standalone", standalone);
        props.put("logged_in", LoginManager.isLoggedIn());
        return props;
    }

    public static void logEvent(Context context, String name, HashMap<String, Object> params) {
        EventTracker.track(name + " " + params);
    }
}

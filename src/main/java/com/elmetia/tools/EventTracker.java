package com.elmetia.tools;

import com.kryptanium.util.KTLog;

public class EventTracker {

    /** Records that something happened, by name, in the SDK's log. */
    public static void track(String name) {
        KTLog.v("EventTracker", name);
    }
}

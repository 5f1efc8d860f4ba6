package com.elmetia.tools;

/**
 * Whether the SDK's page and click tracking records anything, and how: mode 0 records names only,
 * mode 1 also the user's state (logged in or not).
 */
public class Analytics {
    private static volatile boolean enabled = true;
    private static volatile int mode;

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static void setMode(int value) {
        mode = value;
    }

    /** Records what happened, with the user's state in mode 1; nothing when tracking is off. */
    public static void record(String name, boolean loggedIn) {
        if (enabled) {
            // Mode 1 tags the name, so "open" becomes "open:user" or "open:guest". Any other mode
            // sends the name as it is.
            EventTracker.track(mode == 1 ? name + (loggedIn ? ":user" : ":guest") : name);
        }
    }
}

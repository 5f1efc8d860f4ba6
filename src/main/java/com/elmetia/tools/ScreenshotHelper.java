package com.elmetia.tools;

/** Whether the game's screenshots may be taken (a group chat turns it off while it sends one). */
public class ScreenshotHelper {
    /**
     * On until setEnabled(false), and it stays off until it is turned on again.
     */
    private static boolean enabled = true;

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}

package com.elmetia.tools;

import java.util.Locale;

public class TimeFormat {

    /** A duration in milliseconds as m:ss, or h:mm:ss from an hour on. */
    public static String formatDuration(long millis) {
        // Negative durations show as 0:00. 65000 ms gives 1:05, and 3725000 ms gives 1:02:05.
        long seconds = Math.max(0, millis / 1000);
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}

package com.elmetia.tools;

import android.content.Context;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.elmetia.login.LoginManager;
import com.elmetia.model.UserProfile;

public class Tools {
    private static long lastClick;

    /** The logged-in session's token, sent with every request; null when no one is logged in. */
    public static String getAccountToken() {
        UserProfile user = LoginManager.getCurrentUser();
        return user == null ? null : user.token;
    }

    /** Whether this tap comes within half a second of the one before; such taps are dropped. */
    public static boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        // lastClick moves on every call, dropped or not, so a steady run of quick taps stays
        // dropped.
        boolean fast = now >= lastClick && now - lastClick < 500;
        lastClick = now;
        return fast;
    }

    /** A count as players read it: 9999, 1.2万. */
    public static String formatCount(int count) {
        if (count < 10000) {
            return String.valueOf(count);
        }
        // Truncated, not rounded, to one decimal of ten thousands: 12999 gives 1.2万, and 100000
        // gives 10.0万.
        return (count / 1000) / 10f + "万";
    }

    /** Time left of a campaign in seconds, as days, hours or minutes; null when it has ended. */
    public static String formatRemainingTime(long seconds) {
        if (seconds < 0) {
            return null;
        }
        if (seconds >= 86400) {
            return seconds / 86400 + "天";
        }
        if (seconds >= 3600) {
            return seconds / 3600 + "小时";
        }
        // Under a minute, including 0, still shows 1分钟. 90000 seconds gives 1天 and 7200 gives 2小时.
        return Math.max(1, seconds / 60) + "分钟";
    }

    /** When something was posted, relative to now: "5分钟前", or the date. */
    public static CharSequence formatTime(Context context, long millis) {
        return DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
    }
}

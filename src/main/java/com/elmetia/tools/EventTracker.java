package com.elmetia.tools;

import android.widget.Toast;

import com.elmetia.core.AppContextHolder;
import com.kryptanium.util.KTLog;

import java.text.MessageFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EventTracker {
    /**
     * There is one thread, so tasks run one at a time, in the order they are given.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /** Records that something happened, by name, in the SDK's log. */
    public static void track(String name) {
        KTLog.v("EventTracker", name);
    }

    /** Records an error that the user was shown in place of the content. */
    public static void reportError(String description) {
        KTLog.e("EventTracker", "error: " + description, null);
    }

    public static void showToast(int resId) {
        showToast(AppContextHolder.getContext().getString(resId));
    }

    public static void showToast(String text) {
        // Uses the application context, so no activity is needed. Call it on a thread with a
        // looper, such as the main thread.
        Toast.makeText(AppContextHolder.getContext(), text, Toast.LENGTH_SHORT).show();
    }

    /** Fills the {0}, {1}, ... places of a text. */
    public static String formatText(String pattern, Object[] args) {
        // MessageFormat rules apply: a single quote escapes, so write two quotes for one.
        return MessageFormat.format(pattern, args);
    }

    /** A number with its digits grouped by groupSize, e.g. 12,345. */
    public static String formatNumber(String number, int groupSize) {
        StringBuilder sb = new StringBuilder(number);
        // Commas go in from the right: "12345" with groupSize 3 becomes "12,345", and "123" stays
        // as it is.
        for (int i = sb.length() - groupSize; i > 0; i -= groupSize) {
            sb.insert(i, ',');
        }
        return sb.toString();
    }

    /** The URL of an image scaled on the server to fit width x height; local paths stay as they are. */
    public static String getThumbnailUrl(String url, int width, int height) {
        if (url == null || !url.startsWith("http")) {
            return url;
        }
        return url + (url.indexOf('?') < 0 ? "?" : "&") + "w=" + width + "&h=" + height;
    }

    /** The SDK's one background thread for file work. */
    public static ExecutorService getExecutor() {
        return EXECUTOR;
    }
}

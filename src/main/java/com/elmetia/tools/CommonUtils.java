package com.elmetia.tools;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.elmetia.core.PermissionListener;
import com.kryptanium.event.Event;
import com.kryptanium.notification.NotificationCenter;

/** EventTracker's helpers, with runtime permissions and the tab strip's update notice. */
public class CommonUtils extends EventTracker {
    public static final int PERMISSION_REQUEST = 0x4b54;
    private static PermissionListener pending;

    /** Answers at once when the permission is held; else asks the user, and answers from onRequestPermissionsResult. */
    public static void requestPermission(Context context, PermissionListener listener) {
        String permission = listener.getPermission();
        if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            listener.onResult(true, false);
        } else {
            // Only one request waits at a time, and a newer one replaces this listener before the
            // answer comes.
            pending = listener;
            ((Activity) context).requestPermissions(new String[] { permission }, PERMISSION_REQUEST);
        }
    }

    /** The activity's onRequestPermissionsResult, passed on. */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] results) {
        PermissionListener listener = pending;
        if (requestCode != PERMISSION_REQUEST || listener == null) {
            return;
        }
        // Cleared before the listener runs, so that the listener may start another request.
        pending = null;
        // No results, as when the dialog is dismissed, count as denied.
        boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
        // The second flag is true only when the permission is denied and the system still advises
        // explaining it before asking again.
        listener.onResult(granted, !granted && activity.shouldShowRequestPermissionRationale(listener.getPermission()));
    }

    /** Tells the window's tab strip that the named tab has something new ("kt.tab.updated", data the tab). */
    public static void notifyTabUpdated(String tab) {
        Event event = new Event("kt.tab.updated");
        event.data = tab;
        NotificationCenter.post(event);
    }
}

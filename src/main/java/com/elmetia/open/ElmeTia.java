package com.elmetia.open;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.kryptanium.event.Event;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.KTLog;
import com.elmetia.core.AppContextHolder;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.base.PageHolder;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserProfile;
import com.elmetia.topic.DraftManager;

import java.util.Observable;
import java.util.Observer;

/**
 * The community SDK as the game calls it: its start, the activity's lifecycle, and the main window.
 */
public class ElmeTia {

    /** Tells the login-status listener of every change of the logged-in user. */
    private static final Observer LOGIN_STATUS = new Observer() {

        @Override
        public void update(Observable observable, Object data) {
            UserProfile user = (UserProfile) ((Event) data).data;
            LoginManager.notifyLoginStatusChanged(user == null ? null : user.toUser());
        }
    };

    public static void setNotificationEnabled(boolean enabled) {
        CoreConfig.notificationEnabled = enabled;
    }

    /**
     * Keeps the activity as the SDK's context and the game's id and key for its requests, reads the
     * community server's URL from the manifest, and restores the saved session.
     */
    public static void startWithAppKey(Activity activity, String appId, String appKey) {
        AppContextHolder.setContext(activity);
        CoreConfig.appId = appId;
        CoreConfig.appKey = appKey;
        try {
            CoreConfig.serverUrl = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("COMMUNITY_SERVER_URL");
        } catch (PackageManager.NameNotFoundException e) {
            KTLog.e("ElmeTia", "no community server URL", e);
        }
        // The first start loads the drafts that were kept when the game last ran.
        if (!CoreConfig.enabled) {
            DraftManager.loadDrafts(activity, null);
        }
        CoreConfig.enabled = true;
        NotificationCenter.addObserver(LOGIN_STATUS, "kt.loginstatus.changed");
        LoginManager.restoreLoginUser(activity);
        // The BI step ends once the start has returned; a game-user login asked to wait for it
        // runs then.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                NotificationCenter.post("kt.bi.updated");
            }
        });
    }

    public static void onPause(Activity activity) {
        postActivityEvent("kt.activity.pause", activity);
    }

    public static void onResume(Activity activity) {
        postActivityEvent("kt.activity.resume", activity);
    }

    private static void postActivityEvent(String name, Activity activity) {
        Event event = new Event(name);
        event.data = activity;
        NotificationCenter.post(event);
    }

    public static boolean isShowing() {
        return PageHolder.isShowing();
    }

    public static void dismiss() {
        PageHolder.dismiss();
    }
}

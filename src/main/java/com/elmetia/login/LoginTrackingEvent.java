package com.elmetia.login;

import android.content.Context;

import com.elmetia.tools.EventTracker;

/**
 * A login attempt made while a login is pending. Credentials are kept out of the record.
 */
public class LoginTrackingEvent {
    public int type;
    public String gameUserId;
    public String username;
    public String credential;
    public String phone;
    public String snsId;
    public String snsAccountType;

    public void track(Context context) {
        // The credential is never part of the record. The other fields go in as text, and null
        // ones as "null".
        EventTracker.track("login_" + type + " user=" + username + " phone=" + phone + " game=" + gameUserId
                + " sns=" + snsAccountType + ":" + snsId);
    }
}

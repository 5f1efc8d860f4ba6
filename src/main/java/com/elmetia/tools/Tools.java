package com.elmetia.tools;

import com.elmetia.login.LoginManager;
import com.elmetia.model.UserProfile;

public class Tools {

    /** The logged-in session's token, sent with every request; null when no one is logged in. */
    public static String getAccountToken() {
        UserProfile user = LoginManager.getCurrentUser();
        return user == null ? null : user.token;
    }
}

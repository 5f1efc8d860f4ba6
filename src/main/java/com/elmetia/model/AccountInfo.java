package com.elmetia.model;

import org.json.JSONObject;

/** The logged-in user's account as the server holds it. */
public class AccountInfo {
    public UserProfile content;

    public static AccountInfo fromJson(JSONObject json) {
        AccountInfo info = new AccountInfo();
        // The account JSON is itself the profile, not wrapped under a key.
        info.content = UserProfile.fromJson(json);
        return info;
    }
}

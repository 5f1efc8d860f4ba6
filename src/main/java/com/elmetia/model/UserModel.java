package com.elmetia.model;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * A user who logged in on this device before, as the login pages offer it.
 */
public class UserModel {
    public String userId;
    public String username;

    public static UserModel fromJson(JSONObject json) {
        UserModel user = new UserModel();
        // optString gives "" for a missing userId. username becomes null when it is missing or
        // null.
        user.userId = json.optString("userId");
        user.username = json.isNull("username") ? null : json.optString("username");
        return user;
    }

    /**
     * fromJson reads a null username back as null.
     */
    public JSONObject toJson() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("userId", userId);
        map.put("username", username);
        return new JSONObject(map);
    }
}

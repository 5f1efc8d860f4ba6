package com.elmetia.model;

import com.elmetia.core.AppContextHolder;
import com.elmetia.login.LoginManager;
import com.elmetia.open.KTUser;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * A community user as the server describes it. The logged-in one also holds its session's token.
 */
public class UserProfile {
    public String userId;
    /** The session's token, sent with every request while this user is logged in. */
    public String token;
    public String sessionKey;
    public boolean newlyRegistered;
    public boolean needsSync;
    public String username;
    public String nickname;
    public int gender;
    public String avatarUrl;
    public String city;
    public String email;
    public boolean emailVerified;
    public String phone;
    public String phoneRegionCode;

    public static UserProfile fromJson(JSONObject json) {
        UserProfile user = new UserProfile();
        user.userId = string(json, "userId");
        user.token = string(json, "token");
        user.sessionKey = string(json, "sessionKey");
        user.newlyRegistered = json.optBoolean("newlyRegistered");
        user.needsSync = json.optBoolean("needsSync");
        user.username = string(json, "username");
        user.nickname = string(json, "nickname");
        user.gender = json.optInt("gender");
        user.avatarUrl = string(json, "avatarUrl");
        user.city = string(json, "city");
        user.email = string(json, "email");
        user.emailVerified = json.optBoolean("emailVerified");
        user.phone = string(json, "phone");
        user.phoneRegionCode = string(json, "phoneRegionCode");
        return user;
    }

    private static String string(JSONObject json, String name) {
        return json.isNull(name) ? null : json.optString(name);
    }

    public JSONObject toJson() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("userId", userId);
        map.put("token", token);
        map.put("sessionKey", sessionKey);
        map.put("newlyRegistered", newlyRegistered);
        map.put("needsSync", needsSync);
        map.put("username", username);
        map.put("nickname", nickname);
        map.put("gender", gender);
        map.put("avatarUrl", avatarUrl);
        map.put("city", city);
        map.put("email", email);
        map.put("emailVerified", emailVerified);
        map.put("phone", phone);
        map.put("phoneRegionCode", phoneRegionCode);
        return new JSONObject(map);
    }

    public UserProfile copy() {
        return fromJson(toJson());
    }

    public KTUser toUser() {
        return new KTUser(userId, username, nickname, gender, avatarUrl);
    }

    /** Saves this user as the logged-in one. */
    public void save() {
        LoginManager.saveUser(AppContextHolder.getContext(), this);
    }
}

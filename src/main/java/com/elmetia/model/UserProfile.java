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
    /** The user's right to manage community content (0: none). */
    public int permission;
    /** Tags shown beside the name: an administrator, or a moderator of some level (0: none). */
    public boolean isAdmin;
    public int moderatorLevel;
    public int topicCount;
    public int replyCount;

    public static UserProfile fromJson(JSONObject json) {
        UserProfile user = new UserProfile();
        user.userId = string(json, "userId");
        // Null when there is no token, e.g. for an author inside a topic.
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
        user.permission = json.optInt("permission");
        user.isAdmin = json.optBoolean("isAdmin");
        user.moderatorLevel = json.optInt("moderatorLevel");
        user.topicCount = json.optInt("topicCount");
        user.replyCount = json.optInt("replyCount");
        return user;
    }

    /**
     * A missing key and a JSON null both give null.
     */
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
        map.put("permission", permission);
        map.put("isAdmin", isAdmin);
        map.put("moderatorLevel", moderatorLevel);
        map.put("topicCount", topicCount);
        return new JSONObject(map);
    }

    /**
     * A new object built from a JSON round trip, so changing it leaves this one as it is.
     */
    public UserProfile copy() {
        return fromJson(toJson());
    }

    /** Whether this is the logged-in user. */
    public String getUserId() {
        return userId;
    }

    /**
     * False when no one is logged in, or when either id is null.
     */
    public boolean isSelf() {
        UserProfile current = LoginManager.getCurrentUser();
        return current != null && userId != null && userId.equals(current.userId);
    }

    /** Whether the logged-in user may delete what this user wrote. */
    public boolean canDelete() {
        return isSelf();
    }

    /**
     * Carries only the public fields; the token and the session key stay behind.
     */
    public KTUser toUser() {
        return new KTUser(userId, username, nickname, gender, avatarUrl);
    }

    /** Saves this user as the logged-in one. */
    public void save() {
        // Replaces whatever user LoginManager saved before.
        LoginManager.saveUser(AppContextHolder.getContext(), this);
    }
}

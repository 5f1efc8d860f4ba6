package com.elmetia.chat;

import com.elmetia.chat.session.SessionInfo;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserProfile;

import org.json.JSONObject;

/** What the chat keeps on the device: the open chat's target and the voices that were played (messageId → time). */
public class ChatCache {
    private static String activeTargetId;
    private static final JSONObject playedVoices = new JSONObject();

    public static void setActiveTargetId(String id) {
        activeTargetId = id;
    }

    public static String getActiveTargetId() {
        return activeTargetId;
    }

    /** Gives the chat user the profile's nickname and avatar. */
    public static void cacheUser(UserProfile profile, KTChatUser user) {
        if (profile != null && user != null && profile.userId != null && profile.userId.equals(user.userId)) {
            user.nickname = profile.nickname;
            user.avatarUrl = profile.avatarUrl;
        }
    }

    public static boolean isSentByMe(KTChatMessage message) {
        UserProfile me = LoginManager.getCurrentUser();
        return me != null && message.sender != null && me.userId != null && me.userId.equals(message.sender.getId());
    }

    public static JSONObject getPlayedVoices() {
        return playedVoices;
    }

    public static boolean isRoundPlayed(KTChatMessage message) {
        return message.messageId != null && playedVoices.has(message.messageId);
    }

    /** A session notice's extra as a SessionInfo, or null. */
    public static Object parseExtra(KTChatMessage message) {
        if (message.getExtra() == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(new String(message.getExtra(), "UTF-8"));
            if (!json.has("userId")) {
                return null;
            }
            SessionInfo info = new SessionInfo();
            info.userId = json.getString("userId");
            return info;
        } catch (Exception e) {
            return null;
        }
    }
}

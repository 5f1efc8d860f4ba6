package com.elmetia.chat;

/** A user one chats with; isBlocked tells that the logged-in user blocked them. */
public class KTChatUser extends KTChatTarget {
    public String userId;
    public boolean isBlocked;

    public KTChatUser() {
    }

    public KTChatUser(String userId, String nickname, String avatarUrl) {
        this.userId = userId;
        this.nickname = nickname;
        this.avatarUrl = avatarUrl;
    }

    @Override
    public String getId() {
        return userId;
    }
}

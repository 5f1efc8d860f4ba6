package com.elmetia.chat;

/** Whom a chat is with: a user or a group. */
public abstract class KTChatTarget {
    public String nickname;
    public String avatarUrl;

    public abstract String getId();

    public String avatar() {
        return avatarUrl;
    }

    public String displayName() {
        return nickname;
    }
}

package com.elmetia.open;

/**
 * The logged-in user as the game sees it.
 */
public class KTUser {
    public final String userId;
    public final String username;
    public final String nickname;
    public final int gender;
    public final String avatarUrl;

    public KTUser(String userId, String username, String nickname, int gender, String avatarUrl) {
        this.userId = userId;
        this.username = username;
        this.nickname = nickname;
        this.gender = gender;
        this.avatarUrl = avatarUrl;
    }
}

package com.elmetia.chat.session;

/** A session notice's payload (a type-4 message's extra): the user the session was made for. */
public class SessionInfo {
    public String userId;
}

package com.elmetia.chat;

/** A group chat. */
public class KTChatGroup extends KTChatTarget {
    public String groupId;

    @Override
    public String getId() {
        return groupId;
    }
}

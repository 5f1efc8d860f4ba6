package com.elmetia.model;

import org.json.JSONObject;

/**
 * One inbox message as the server describes it: who sent it, what it says, and the topic or
 * collection it points at. status is "0" while unread and "1" once read.
 */
public class MessageModel implements ContentItem {
    /** A message from the community itself. */
    public static final int TYPE_SYSTEM = 0;
    /** Someone replied to one of the user's topics. */
    public static final int TYPE_REPLY = 1;
    /** Someone liked one of the user's topics. */
    public static final int TYPE_LIKE = 2;
    /** Someone added one of the user's topics to favourites. */
    public static final int TYPE_FAVORITE = 3;

    /** targetType of a message about a topic (targetId is the topic's id). */
    public static final String TARGET_TOPIC = "topic";
    /** targetType of a message about a collection (targetId is the collection's id). */
    public static final String TARGET_COLLECTION = "collection";

    public String id;
    public int type;
    public String status;
    public String senderId;
    public String senderName;
    public String senderAvatarUrl;
    public String title;
    public String text;
    public String imageUrl;
    public String targetType;
    public String targetId;
    /** Whether the user has opened what the message points at. */
    public boolean actionRead;
    /** Whether the user has answered the message. */
    public boolean replied;
    /** When it was sent, in milliseconds. */
    public long time;

    public static MessageModel fromJson(JSONObject json) {
        MessageModel message = new MessageModel();
        message.id = string(json, "id");
        // A missing type reads as 0, which is TYPE_SYSTEM.
        message.type = json.optInt("type");
        // Kept as a string; a missing status is null, and isRead then reports unread.
        message.status = string(json, "status");
        message.senderId = string(json, "senderId");
        message.senderName = string(json, "senderName");
        message.senderAvatarUrl = string(json, "senderAvatarUrl");
        message.title = string(json, "title");
        message.text = string(json, "text");
        message.imageUrl = string(json, "imageUrl");
        message.targetType = string(json, "targetType");
        message.targetId = string(json, "targetId");
        message.actionRead = json.optBoolean("actionRead");
        message.replied = json.optBoolean("replied");
        // 0 when the server sends no time.
        message.time = json.optLong("time");
        return message;
    }

    /**
     * isNull is true for a missing key as well as a JSON null, so both give null rather than "".
     */
    private static String string(JSONObject json, String name) {
        return json.isNull(name) ? null : json.optString(name);
    }

    /**
     * Only the exact string "1" counts as read.
     */
    public boolean isRead() {
        return "1".equals(status);
    }

    /** The row's key in a list: the message's id. */
    public String getKey() {
        // Null when the server sent no id.
        return id;
    }
}

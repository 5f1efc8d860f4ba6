/*
 * Holds a reply to a topic as the server describes it, read from JSON through fromJson and read.
 * It also exposes that reply to the shared ContentModel code through getAuthor and getImageUrls.
 * The answers array becomes AnswerItem entries, the images list and author are turned into Java
 * values, and the server's "liked" and "deleted" flags become likeState and removed.
 */
package com.elmetia.model;

import com.elmetia.topic.item.ContentModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** A reply to a topic. replyToId and replyToUser name the sub-reply being answered (0: the reply itself). */
public class ReplyModel extends ContentModel {
    public long replyId;
    public long topicId;
    public long parentId;
    public ReplyModel parent;
    /**
     * This is kept private, and both getUser and getAuthor return the same object.
     */
    private UserProfile user;
    /** How many answers the reply has, and the first of them. */
    public int answerCount;
    public ArrayList<AnswerItem> answers = new ArrayList<AnswerItem>();
    public String content;
    public ArrayList<String> images = new ArrayList<String>();
    public long createTime;
    public int likeCount;
    /** 1 when the user likes the reply. */
    public int likeState;
    public boolean removed;
    public boolean locked;
    public long replyToId;
    public UserProfile replyToUser;

    public static ReplyModel fromJson(JSONObject json) {
        ReplyModel reply = new ReplyModel();
        reply.read(json);
        return reply;
    }

    /**
     * The answers are appended to the existing list, while images is replaced, so calling read
     * twice on one reply doubles the answers but not the images.
     */
    protected void read(JSONObject json) {
        replyId = json.optLong("id");
        topicId = json.optLong("topicId");
        parentId = json.optLong("parentId");
        user = user(json.optJSONObject("author"));
        answerCount = json.optInt("answerCount");
        JSONArray list = json.optJSONArray("answers");
        for (int i = 0; list != null && i < list.length(); i++) {
            answers.add(AnswerItem.fromJson(list.optJSONObject(i)));
        }
        content = string(json, "content");
        images = strings(json.optJSONArray("images"));
        createTime = json.optLong("createTime");
        likeCount = json.optInt("likeCount");
        // The boolean "liked" is mapped to 1 or 0. For example, a missing key gives 0.
        likeState = json.optBoolean("liked") ? 1 : 0;
        // The server's "deleted" flag is stored as removed, which isRemoved and canReply read.
        removed = json.optBoolean("deleted");
        locked = json.optBoolean("locked");
    }

    /**
     * Both a removed reply and a locked reply refuse new replies.
     */
    public boolean canReply() {
        return !removed && !locked;
    }

    public String getContent() {
        // A null content becomes an empty string, so callers can use the result without a null
        // check.
        return content == null ? "" : content;
    }

    /** Seconds since 1970. */
    public long getCreateTime() {
        return createTime;
    }

    public List<String> getImages() {
        return images;
    }

    @Override
    public List<String> getImageUrls() {
        // This returns the same live list as getImages, so changing it changes the reply.
        return images;
    }

    public String getKey() {
        // The list key is the numeric id as text. For example, an id of 42 gives "42", and a reply
        // without an id gives "0".
        return String.valueOf(replyId);
    }

    public boolean isRemoved() {
        return removed;
    }

    public UserProfile getUser() {
        return user;
    }

    @Override
    public UserProfile getAuthor() {
        return user;
    }
}

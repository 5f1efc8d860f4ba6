/*
 * Holds one answer parsed from the server's JSON by fromJson, and exposes its images and author
 * through the ContentModel getters.
 */
package com.elmetia.model;

import com.elmetia.topic.item.ContentModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** A sub-reply: an answer under a reply. */
public class AnswerItem extends ContentModel {
    public long id;
    public long replyId;
    public UserProfile user;
    public UserProfile replyToUser;
    public String content;
    /**
     * fromJson replaces this list with the result of strings(), which never gives null, so images
     * is a list either way.
     */
    public ArrayList<String> images = new ArrayList<String>();
    public long createTime;

    public static AnswerItem fromJson(JSONObject json) {
        AnswerItem answer = new AnswerItem();
        answer.id = json.optLong("id");
        answer.replyId = json.optLong("replyId");
        // The author is read from the author key into user; a missing object leaves user null.
        answer.user = user(json.optJSONObject("author"));
        answer.replyToUser = user(json.optJSONObject("replyToUser"));
        answer.content = string(json, "content");
        answer.images = strings(json.optJSONArray("images"));
        answer.createTime = json.optLong("createTime");
        return answer;
    }

    @Override
    public List<String> getImageUrls() {
        return images;
    }

    @Override
    public UserProfile getAuthor() {
        return user;
    }
}

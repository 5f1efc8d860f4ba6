package com.elmetia.model;

import com.elmetia.topic.item.ContentModel;

import org.json.JSONObject;

/**
 * Something that happened to the user's content: 0 a reply (by the user, or to the user's topic),
 * 1 an answer under a reply. getContent() is what it happened to.
 */
public class ActionEvent extends ContentModel {
    public int type;
    public ReplyModel reply;
    public AnswerItem answer;
    public AnswerItem subAnswer;
    public TopicItem topic;
    public long time;

    /** The author of what happened (the reply or answer). */
    @Override
    public UserProfile getAuthor() {
        // Null when the event holds no content.
        ContentModel content = getContent();
        return content == null ? null : content.getAuthor();
    }

    /**
     * The most specific content wins: sub-answer, then answer, then reply, then topic. Null when
     * none is set.
     */
    public ContentModel getContent() {
        if (subAnswer != null) {
            return subAnswer;
        }
        if (answer != null) {
            return answer;
        }
        return reply != null ? reply : topic;
    }

    public static ActionEvent fromJson(JSONObject json) {
        ActionEvent event = new ActionEvent();
        // A missing type or time reads as 0, and a missing object leaves its field null.
        event.type = json.optInt("type");
        event.time = json.optLong("time");
        if (json.optJSONObject("reply") != null) {
            event.reply = ReplyModel.fromJson(json.optJSONObject("reply"));
        }
        if (json.optJSONObject("answer") != null) {
            event.answer = AnswerItem.fromJson(json.optJSONObject("answer"));
        }
        if (json.optJSONObject("subAnswer") != null) {
            event.subAnswer = AnswerItem.fromJson(json.optJSONObject("subAnswer"));
        }
        if (json.optJSONObject("topic") != null) {
            event.topic = TopicItem.fromJson(json.optJSONObject("topic"));
        }
        return event;
    }
}

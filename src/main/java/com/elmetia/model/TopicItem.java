/*
 * Holds a topic as the server describes it. fromJson and fromJSON both fill it through read, which
 * is also how a saved draft comes back. read turns the optional "extra", "rewardInfo", "voteInfo",
 * "voteOptions", "coverUrl" and "videoUrl" entries into nested objects only when they are present.
 * toJSONString writes a smaller set of fields back out. Summary carries the counts a list fetches
 * separately and copies them onto an existing topic with attachTopic.
 */
package com.elmetia.model;

import com.elmetia.topic.item.ContentModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A topic as the server describes it. */
public class TopicItem extends ContentModel implements JsonModel {
    /**
     * The id is read with optLong, so it is 0 when the key is missing.
     */
    public long id;
    public String title;
    public String content;
    public String url;
    public String shareSubject;
    public String shareSummary;
    public String recommendTag;
    public UserProfile author;
    public long createTime;
    public int category;
    public int replyCount;
    public int likeCount;
    public int favoriteCount;
    public boolean liked;
    public boolean favorited;
    /** Locked topics take no more replies. */
    public boolean locked;
    public boolean highlighted;
    public boolean deleted;
    public ArrayList<String> images = new ArrayList<String>();
    public TopicExtra extra;
    /** The share campaign of the topic, or null. */
    public TopicExtra.Campaign rewardInfo;
    /** 0: no hint, 1: a running vote, 2: leave the vote view as it is. */
    public int hintType;
    public TopicExtra.Vote voteInfo;
    public int voteCount;
    /** The vote's options, or null when the topic has no vote. */
    public ArrayList<VoteOption> voteOptions;
    /** The option the user voted for, or null. */
    public String myVote;
    public TopicExtra.Media media;
    /** The topic's video, or null when it has none. */
    public KTVideo video;

    /** The counts a topic list shows, answered apart from the topic itself. */
    public static class Summary extends BaseModel {
        public long topicId;
        public int replyCount;
        public int likeCount;
        public int favoriteCount;
        public boolean liked;
        public boolean favorited;

        /** Brings the topic's counts up to this summary. */
        public void attachTopic(TopicItem topic) {
            topic.replyCount = replyCount;
            topic.likeCount = likeCount;
            topic.favoriteCount = favoriteCount;
            topic.liked = liked;
            topic.favorited = favorited;
        }

        public static Summary fromJson(JSONObject json) {
            Summary summary = new Summary();
            // The summary takes its topicId from the same "id" key that a topic uses.
            summary.topicId = json.optLong("id");
            summary.replyCount = json.optInt("replyCount");
            summary.likeCount = json.optInt("likeCount");
            summary.favoriteCount = json.optInt("favoriteCount");
            summary.liked = json.optBoolean("liked");
            summary.favorited = json.optBoolean("favorited");
            return summary;
        }
    }

    public static TopicItem fromJson(JSONObject json) {
        TopicItem topic = new TopicItem();
        topic.read(json);
        return topic;
    }

    /**
     * voteInfo, voteOptions, media and video are assigned only when their keys are present. So
     * reading new JSON into an existing topic keeps the old values of those four when the new JSON
     * lacks them.
     */
    private void read(JSONObject json) {
        id = json.optLong("id");
        title = string(json, "title");
        content = string(json, "content");
        url = string(json, "url");
        shareSubject = string(json, "shareSubject");
        shareSummary = string(json, "shareSummary");
        recommendTag = string(json, "recommendTag");
        author = user(json.optJSONObject("author"));
        createTime = json.optLong("createTime");
        category = json.optInt("category");
        replyCount = json.optInt("replyCount");
        likeCount = json.optInt("likeCount");
        favoriteCount = json.optInt("favoriteCount");
        liked = json.optBoolean("liked");
        favorited = json.optBoolean("favorited");
        locked = json.optBoolean("locked");
        highlighted = json.optBoolean("highlighted");
        deleted = json.optBoolean("deleted");
        images = strings(json.optJSONArray("images"));
        // extra and rewardInfo become null when their JSON objects are absent.
        extra = TopicExtra.fromJson(json.optJSONObject("extra"));
        rewardInfo = TopicExtra.Campaign.fromJson(json.optJSONObject("rewardInfo"));
        hintType = json.optInt("hintType");
        JSONObject vote = json.optJSONObject("voteInfo");
        if (vote != null) {
            voteInfo = new TopicExtra.Vote();
            voteInfo.remainingTime = vote.optLong("remainingTime");
        }
        voteCount = json.optInt("voteCount");
        JSONArray options = json.optJSONArray("voteOptions");
        if (options != null) {
            voteOptions = new ArrayList<VoteOption>();
            for (int i = 0; i < options.length(); i++) {
                voteOptions.add(VoteOption.fromJson(options.optJSONObject(i)));
            }
        }
        myVote = string(json, "myVote");
        // isNull is true both for a missing key and for a JSON null, so media is created only for
        // a real coverUrl.
        if (!json.isNull("coverUrl")) {
            media = new TopicExtra.Media();
            media.coverUrl = json.optString("coverUrl");
        }
        // The video gets exactly one stream built from "videoUrl" and leaves simpleUrl unset, so
        // getPlayUrl returns this stream's URL. It shares its cover with media.
        if (!json.isNull("videoUrl")) {
            video = new KTVideo();
            KTVideo.VideoUrl stream = new KTVideo.VideoUrl();
            stream.url = json.optString("videoUrl");
            video.urls.add(stream);
            video.coverUrl = string(json, "coverUrl");
            video.duration = json.optLong("duration");
        }
    }

    public String getId() {
        return String.valueOf(id);
    }

    @Override
    public UserProfile getAuthor() {
        return author;
    }

    @Override
    public List<String> getImageUrls() {
        return images;
    }

    public TopicExtra.Media getMedia() {
        return media;
    }

    /** The start of the topic's text, for where the whole text does not fit. */
    public String getSummary() {
        // A content of 250 characters gives its first 100, a shorter one is returned whole, and
        // null gives an empty string.
        String text = content == null ? "" : content;
        return text.length() > 100 ? text.substring(0, 100) : text;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isReplyEnabled() {
        // Both a locked topic and a deleted topic disable replies.
        return !locked && !deleted;
    }

    /** The title, or the text when there is no title. */
    public CharSequence getDisplayText() {
        // An empty title counts as no title. For example, a title of "" shows the first 100
        // characters of the content instead.
        return title != null && title.length() > 0 ? title : getSummary();
    }

    @Override
    public void fromJSON(JSONObject json, String jsonStr) throws JSONException {
        // Unlike PhotoItem and VideoItem, a string that does not parse throws JSONException here
        // instead of being ignored.
        read(json != null ? json : new JSONObject(jsonStr));
    }

    @Override
    public String toJSON() {
        return toJSONString();
    }

    public String toJSONString() {
        try {
            // Only these fields are written, so a round trip through fromJSON loses images, dates,
            // flags, extras, votes, media and video. With org.json, putting a null value drops the
            // key, so a null title or author is left out.
            return new JSONObject().put("id", id).put("title", title).put("content", content).put("url", url)
                    .put("category", category).put("replyCount", replyCount).put("likeCount", likeCount)
                    .put("favoriteCount", favoriteCount).put("locked", locked)
                    .put("author", author == null ? null : author.toJson()).toString();
        } catch (JSONException e) {
            // The checked JSONException is wrapped so that toJSON can keep the interface's
            // signature without throwing it.
            throw new IllegalStateException(e);
        }
    }
}

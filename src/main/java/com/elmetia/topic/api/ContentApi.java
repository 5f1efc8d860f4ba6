package com.elmetia.topic.api;

import com.elmetia.core.ElmeTiaAPIInternal;
import com.elmetia.data.reply.ReplyListResult;
import com.elmetia.model.ActionEvent;
import com.elmetia.model.AnswerItem;
import com.elmetia.model.CollectionModel;
import com.elmetia.model.FeatureFlags;
import com.elmetia.model.HistoryRecord;
import com.elmetia.model.HotWord;
import com.elmetia.model.PageResult;
import com.elmetia.model.ReplyModel;
import com.elmetia.model.SearchResult;
import com.elmetia.model.TopicItem;
import com.elmetia.model.VideoItem;
import com.elmetia.pagination.request.base.PageParams;
import com.elmetia.protocol.api.options.RequestOptions;
import com.elmetia.reply.model.ReplyItem;
import com.elmetia.service.request.option.RequestConfig;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestAdapter;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.net.RequestCache;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import com.elmetia.model.UserProfile;
import org.json.JSONObject;

/**
 * The content calls to the community server: topics, replies, sub-replies, likes, favourites,
 * votes, reports, search and collections. Each returns its request's id; the adapter gets the
 * parsed model on success, or a KTError.
 */
public class ContentApi implements Runnable {
    /**
     * A single instance, so that the Runnable clearing the topic cache can be passed wherever a
     * task is wanted.
     */
    private static final ContentApi INSTANCE = new ContentApi();
    private static final String CACHE_KEY = "content/topics";

    /** Turns one JSON object of a list into its model. */
    private interface ItemParser {
        Object parse(JSONObject json) throws JSONException;
    }

    /**
     * Each parser gets the request's data and casts it to a JSONObject, so data of any other kind
     * throws ClassCastException.
     */
    private static final ElmeTiaAPIInternal.ResultParser TOPIC = data -> TopicItem.fromJson((JSONObject) data);
    private static final ElmeTiaAPIInternal.ResultParser TOPICS = page(TopicItem::fromJson);
    private static final ElmeTiaAPIInternal.ResultParser SUMMARIES = page(TopicItem.Summary::fromJson);
    private static final ElmeTiaAPIInternal.ResultParser ANSWERS = page(AnswerItem::fromJson);
    private static final ElmeTiaAPIInternal.ResultParser EVENTS = page(ActionEvent::fromJson);
    /**
     * A missing word reads as "" and a missing count as 0.
     */
    private static final ElmeTiaAPIInternal.ResultParser HOT_WORDS = page(json -> {
        HotWord word = new HotWord();
        word.word = json.optString("word");
        word.count = json.optInt("count");
        return word;
    });

    public static ContentApi getInstance() {
        return INSTANCE;
    }

    /** Forgets the cached topic lists, so that the next load asks the server. */
    @Override
    public void run() {
        RequestCache.remove(getCacheKey());
    }

    /** The key the first page of the topic list is cached under. */
    public static String getCacheKey() {
        return CACHE_KEY;
    }

    private static KTNetRequest request(String path) {
        // Every path here lies under content/, so "topics" goes to content/topics.
        return ElmeTiaAPIInternal.request("content/" + path);
    }

    private static int send(KTNetRequest request, ElmeTiaAPIInternal.ResultParser parser,
            final KTNetRequestListener listener) {
        // A null listener is passed on as null. A listener that is not an adapter is wrapped so
        // the call still gets an adapter, and the wrapper forwards every result unchanged.
        KTNetRequestAdapter adapter = listener == null || listener instanceof KTNetRequestAdapter ? (KTNetRequestAdapter) listener
                : new KTNetRequestAdapter() {

                    @Override
                    public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error) {
                        listener.onNetRequestComplete(req, success, result, error);
                    }
                };
        return ElmeTiaAPIInternal.send(request, parser, adapter);
    }

    private static ElmeTiaAPIInternal.ResultParser page(final ItemParser item) {
        // One item parser serves every page, and each response fills a new PageResult.
        return data -> pageOf(new PageResult(), (JSONObject) data, item);
    }

    private static PageResult pageOf(PageResult page, JSONObject data, ItemParser item) throws JSONException {
        // A missing items array gives an empty page, a missing total gives 0, and a missing
        // hasMore gives false.
        JSONArray items = data.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            // An element that is not an object throws JSONException, which fails the whole page.
            page.items.add(item.parse(items.getJSONObject(i)));
        }
        page.total = data.optInt("total");
        page.hasMore = data.optBoolean("hasMore");
        return page;
    }

    private static String string(Object value) {
        // Keeps null as null, where String.valueOf would give the text "null".
        return value == null ? null : String.valueOf(value);
    }

    private static KTNetRequest withImages(KTNetRequest request, ArrayList<byte[]> images) {
        for (int i = 0; images != null && i < images.size(); i++) {
            // Files are named image0, image1 and so on, in list order. Null images send no files.
            request.addFile("image" + i, images.get(i));
        }
        return request;
    }

    // ---- topics ----

    /** One page of the topics in a category (0: all); the first page is cached. */
    public static int getTopics(final int category, final int offset, int limit, final KTNetRequestAdapter adapter) {
        return send(request("topics").addField("category", String.valueOf(category))
                .addField("offset", String.valueOf(offset)).addField("limit", String.valueOf(limit)), TOPICS,
                new KTNetRequestAdapter() {

                    @Override
                    public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error) {
                        // Only the first page of a successful load is cached, and it is cached
                        // before the adapter hears of it. The key is the same for every category,
                        // so the last first page loaded replaces any other. The adapter must not
                        // be null here.
                        if (success && offset == 0) {
                            RequestCache.put(getCacheKey(), result);
                        }
                        adapter.onNetRequestComplete(req, success, result, error);
                    }
                });
    }

    /** One page of a category's topics (0: all) that pass the filter: "highlighted" or "video". */
    public static int getFilteredTopics(int category, String filter, int offset, int limit, KTNetRequestAdapter adapter) {
        return send(request("topics").addField("category", String.valueOf(category)).addField("filter", filter)
                .addField("offset", String.valueOf(offset)).addField("limit", String.valueOf(limit)), TOPICS, adapter);
    }

    public static int getTopic(long topicId, KTNetRequestAdapter adapter) {
        return send(request("topic").addField("topicId", String.valueOf(topicId)), TOPIC, adapter);
    }

    /** The topics a user wrote, with the page's extra params when given (a Map of fields). */
    public static int getUserTopics(String userId, int offset, int limit, Object extra, KTNetRequestListener listener) {
        return send(userPage("user_topics", userId, offset, limit, extra), TOPICS, listener);
    }

    /** The user's topics that still wait for review. */
    public static int getInReviewTopics(String userId, int offset, int limit, Object extra,
            KTNetRequestListener listener) {
        // Same path as getUserTopics; only the inReview field tells the two apart.
        return send(userPage("user_topics", userId, offset, limit, extra).addField("inReview", "1"), TOPICS,
                listener);
    }

    /** The user as the server describes it, with the counts of the user's topics and replies. */
    public static int getUserProfile(String userId, KTNetRequestListener listener) {
        return send(request("user").addField("userId", userId), data -> UserProfile.fromJson((JSONObject) data),
                listener);
    }

    /** The replies a user wrote, as events of type 0. */
    public static int getUserReplies(String userId, int offset, int limit, KTNetRequestListener listener) {
        return send(userPage("user_replies", userId, offset, limit, null), EVENTS, listener);
    }

    /** The replies and answers others wrote to the user's content. */
    public static int getReplyNotifications(String userId, int offset, int limit, KTNetRequestListener listener) {
        return send(userPage("reply_notifications", userId, offset, limit, null), EVENTS, listener);
    }

    private static KTNetRequest userPage(String path, String userId, int offset, int limit, Object extra) {
        KTNetRequest request = request(path).addField("userId", userId).addField("offset", String.valueOf(offset))
                .addField("limit", String.valueOf(limit));
        // Only a Map is used, and any other extra adds nothing. Keys become text by
        // String.valueOf, and null values stay null.
        if (extra instanceof Map) {
            for (Map.Entry<?, ?> field : ((Map<?, ?>) extra).entrySet()) {
                request.addField(String.valueOf(field.getKey()), string(field.getValue()));
            }
        }
        return request;
    }

    /** The counts of the topics with the given ids ("3,7,9"). */
    public static int requestTopicSummaries(String ids, RequestOptions options, KTNetRequestAdapter adapter) {
        // A null options or config sends brief 0.
        return summaries(ids, options != null && options.brief, adapter);
    }

    public static int getTopicSummaries(String ids, RequestConfig config, KTNetRequestAdapter adapter) {
        return summaries(ids, config != null && config.brief, adapter);
    }

    /** The counts of the topics a share campaign rewards. */
    public static int getRewardTopics(String ids, PageParams params, KTNetRequestAdapter adapter) {
        // Always sends brief 0, and params never reaches the request.
        return summaries(ids, false, adapter);
    }

    private static int summaries(String ids, boolean brief, KTNetRequestAdapter adapter) {
        return send(request("summaries").addField("ids", ids).addField("brief", brief ? "1" : "0"), SUMMARIES,
                adapter);
    }

    /** The adapter gets the new TopicItem. */
    public static int createTopic(String title, String content, int category, ArrayList<byte[]> images,
            KTNetRequestAdapter adapter) {
        return send(withImages(request("create_topic").addField("title", title).addField("content", content)
                .addField("category", String.valueOf(category)), images), TOPIC, adapter);
    }

    /** Creates a video topic; the adapter gets a VideoItem with the id, key and token to upload the video with. */
    public static int createVideoTopic(String coverPath, long duration, int category, int width, int height,
            String title, String content, Object extras, KTNetRequestAdapter adapter) {
        KTNetRequest request = request("create_video_topic").addField("duration", String.valueOf(duration))
                .addField("category", String.valueOf(category)).addField("width", String.valueOf(width))
                .addField("height", String.valueOf(height)).addField("title", title).addField("content", content)
                .addField("extras", extras instanceof Map ? new JSONObject((Map<?, ?>) extras).toString()
                        : string(extras));
        // The cover is read whole into memory. A null path, or one that is not a file, sends no
        // cover.
        if (coverPath != null && new java.io.File(coverPath).isFile()) {
            try {
                request.addFile("cover", java.nio.file.Files.readAllBytes(new java.io.File(coverPath).toPath()));
            } catch (java.io.IOException e) {
                // sent without a cover
            }
        }
        return send(request, data -> {
            VideoItem video = new VideoItem();
            video.fromJSON((JSONObject) data, null);
            return video;
        }, adapter);
    }

    /** Tells the server how the video's upload ended (1 done, 0 cancelled, -1 failed). */
    public static int reportVideoUpload(Object videoId, int flag, Map<String, Object> extras,
            KTNetRequestAdapter adapter) {
        // Null extras send a null field rather than "{}".
        return send(request("video_uploaded").addField("videoId", string(videoId))
                .addField("flag", String.valueOf(flag))
                .addField("extras", extras == null ? null : new JSONObject(extras).toString()), null, adapter);
    }

    /** A moderator's action on a topic: lock, unlock, highlight, unhighlight, top or untop. */
    public static int manageTopic(long topicId, String action, KTNetRequestAdapter adapter) {
        return send(request("manage_topic").addField("topicId", String.valueOf(topicId)).addField("action", action),
                null, adapter);
    }

    public static int deleteTopic(long topicId, KTNetRequestAdapter adapter) {
        return send(request("delete_topic").addField("topicId", String.valueOf(topicId)), null, adapter);
    }

    public static int likeTopic(String topicId, KTNetRequestAdapter adapter) {
        return send(request("like_topic").addField("topicId", topicId), null, adapter);
    }

    public static int unlikeTopic(String topicId, KTNetRequestAdapter adapter) {
        return send(request("unlike_topic").addField("topicId", topicId), null, adapter);
    }

    public static int favoriteTopic(long topicId, KTNetRequestAdapter adapter) {
        return send(request("favorite_topic").addField("topicId", String.valueOf(topicId)), null, adapter);
    }

    public static int unfavoriteTopic(long topicId, KTNetRequestAdapter adapter) {
        return send(request("unfavorite_topic").addField("topicId", String.valueOf(topicId)), null, adapter);
    }

    /** Votes for options ("1,3") of the topic's vote; the adapter gets the topic with the counts after it. */
    public static int vote(String topicId, String option, KTNetRequestAdapter adapter) {
        return send(request("vote").addField("topicId", topicId).addField("option", option), TOPIC, adapter);
    }

    public static int reportTopic(long topicId, int reason, KTNetRequestAdapter adapter) {
        // reportTopic and reportTopicReply share the report path, and only the topicId or replyId
        // field tells them apart.
        return send(request("report").addField("topicId", String.valueOf(topicId))
                .addField("reason", String.valueOf(reason)), null, adapter);
    }

    public static int reportTopicReply(long replyId, int reason, KTNetRequestAdapter adapter) {
        return send(request("report").addField("replyId", String.valueOf(replyId))
                .addField("reason", String.valueOf(reason)), null, adapter);
    }

    /** Tells the server the user did something with a topic (ActionType), e.g. viewed it. */
    public static int reportAction(int type, int topicId, KTNetRequestAdapter adapter) {
        return send(request("action").addField("type", String.valueOf(type))
                .addField("topicId", String.valueOf(topicId)), null, adapter);
    }

    // ---- replies ----

    /** One page of a topic's replies, oldest first for order 1, newest first otherwise. */
    public static int getReplies(long topicId, int offset, int limit, int order, KTNetRequestAdapter adapter) {
        // Replies fill a ReplyListResult through the same pageOf, so items, total and hasMore are
        // read as for any other page.
        return send(request("replies").addField("topicId", String.valueOf(topicId))
                .addField("offset", String.valueOf(offset)).addField("limit", String.valueOf(limit))
                .addField("order", String.valueOf(order)),
                data -> pageOf(new ReplyListResult(), (JSONObject) data, ReplyModel::fromJson), adapter);
    }

    /** The adapter gets the new ReplyItem. */
    public static int createReply(String content, ArrayList<byte[]> images, long topicId,
            KTNetRequestAdapter adapter) {
        return send(withImages(request("create_reply").addField("topicId", String.valueOf(topicId))
                .addField("content", content), images), data -> ReplyItem.fromJson((JSONObject) data), adapter);
    }

    public static int deleteReply(long topicId, long replyId, KTNetRequestAdapter adapter) {
        return send(request("delete_reply").addField("topicId", String.valueOf(topicId))
                .addField("replyId", String.valueOf(replyId)), null, adapter);
    }

    public static int likeReply(long replyId, long topicId, KTNetRequestAdapter adapter) {
        return send(request("like_reply").addField("replyId", String.valueOf(replyId))
                .addField("topicId", String.valueOf(topicId)), null, adapter);
    }

    public static int unlikeReply(long replyId, long topicId, KTNetRequestAdapter adapter) {
        return send(request("unlike_reply").addField("replyId", String.valueOf(replyId))
                .addField("topicId", String.valueOf(topicId)), null, adapter);
    }

    /** One page of the answers under a reply, oldest first. */
    public static int loadSubReplies(long replyId, int offset, int limit, KTNetRequestAdapter adapter) {
        return send(request("sub_replies").addField("replyId", String.valueOf(replyId))
                .addField("offset", String.valueOf(offset)).addField("limit", String.valueOf(limit)), ANSWERS,
                adapter);
    }

    /** Answers a reply (replyToId 0) or one of its answers; the adapter gets the new AnswerItem. */
    public static int createSubReply(long replyId, String content, long replyToId, KTNetRequestAdapter adapter) {
        // replyToId is always sent, with 0 meaning the answer goes to the reply itself.
        return send(request("create_sub_reply").addField("replyId", String.valueOf(replyId))
                .addField("content", content).addField("replyToId", String.valueOf(replyToId)),
                data -> AnswerItem.fromJson((JSONObject) data), adapter);
    }

    public static int deleteSubReply(long answerId, KTNetRequestAdapter adapter) {
        return send(request("delete_sub_reply").addField("answerId", String.valueOf(answerId)), null, adapter);
    }

    /** Fetches the topic categories and the report reasons into FeatureFlags. */
    public static int loadCategories(KTNetRequestAdapter adapter) {
        return send(request("categories"), data -> {
            JSONObject json = (JSONObject) data;
            ArrayList<FeatureFlags.Category> categories = new ArrayList<FeatureFlags.Category>();
            JSONArray list = json.optJSONArray("categories");
            for (int i = 0; list != null && i < list.length(); i++) {
                FeatureFlags.Category category = new FeatureFlags.Category();
                category.id = list.getJSONObject(i).optInt("id");
                category.name = list.getJSONObject(i).optString("name");
                categories.add(category);
            }
            ArrayList<FeatureFlags.ReportItem> reasons = new ArrayList<FeatureFlags.ReportItem>();
            list = json.optJSONArray("reportTypes");
            for (int i = 0; list != null && i < list.length(); i++) {
                FeatureFlags.ReportItem reason = new FeatureFlags.ReportItem();
                reason.id = list.getJSONObject(i).optInt("id");
                reason.name = list.getJSONObject(i).optString("name");
                reasons.add(reason);
            }
            // Each list replaces the one in FeatureFlags whole, and only after both are parsed, so
            // a parse failure leaves the old lists in place.
            FeatureFlags.categories = categories;
            FeatureFlags.reportTypes = reasons;
            // Only the categories reach the adapter. The report reasons are read from
            // FeatureFlags.
            return categories;
        }, adapter);
    }

    // ---- search and collections ----

    /** The titles of the topics that match the keyword, in a category ("" for all). */
    public static int searchTopics(String keyword, String category, KTNetRequestAdapter adapter) {
        return send(request("search").addField("keyword", keyword).addField("category", category), data -> {
            SearchResult result = new SearchResult();
            JSONArray titles = ((JSONObject) data).optJSONArray("titles");
            for (int i = 0; titles != null && i < titles.length(); i++) {
                HistoryRecord record = new HistoryRecord();
                // Each title becomes a HistoryRecord's keyword: entries that are not strings turn
                // to text, and missing ones to "".
                record.keyword = titles.optString(i);
                result.records.add(record);
            }
            return result;
        }, adapter);
    }

    /** One page of the topics whose title or content holds the keyword. */
    public static int getSearchedTopics(String keyword, int offset, int limit, KTNetRequestAdapter adapter) {
        return send(request("search_topics").addField("keyword", keyword).addField("offset", String.valueOf(offset))
                .addField("limit", String.valueOf(limit)), TOPICS, adapter);
    }

    /** One answer under a reply; the adapter gets the AnswerItem. */
    public static int getAnswer(long answerId, KTNetRequestAdapter adapter) {
        return send(request("answer").addField("answerId", String.valueOf(answerId)),
                data -> AnswerItem.fromJson((JSONObject) data), adapter);
    }

    /** The most searched keywords, most searched first, in a category ("" for all). */
    public static int loadHotKeywords(String category, KTNetRequestAdapter adapter) {
        return send(request("hot_keywords").addField("category", category), HOT_WORDS, adapter);
    }

    /** The adapter gets the collection with its topics. */
    public static int requestCollection(String collectionId, KTNetRequestAdapter adapter) {
        return send(request("collection").addField("collectionId", collectionId),
                data -> CollectionModel.fromJson((JSONObject) data), adapter);
    }

    /** The adapter gets a PageResult of every collection (CollectionModels, without their topics). */
    public static int getCollections(KTNetRequestAdapter adapter) {
        // Read like any other page, from items, total and hasMore.
        return send(request("collections"), page(CollectionModel::fromJson), adapter);
    }
}

/*
 * Builds a collection from the server's JSON in one pass of fromJson. It copies the scalar fields,
 * hands the optional campaign to TopicExtra.Campaign, and turns each element of the topics array
 * into a TopicItem, keeping the server's order.
 */
package com.elmetia.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** A collection of topics an operator put together, with its optional share campaign. */
public class CollectionModel extends BaseModel {
    public String id;
    public String title;
    public String content;
    public String description;
    public String coverUrl;
    public String imageUrl;
    public String thumbnailUrl;
    public String shareUrl;
    public int likeCount;
    public int viewCount;
    public boolean isNew;
    public TopicExtra.Campaign campaign;
    public ArrayList<TopicItem> topics = new ArrayList<TopicItem>();

    public static CollectionModel fromJson(JSONObject json) {
        CollectionModel collection = new CollectionModel();
        collection.id = string(json, "id");
        // The title, content and description use optString, so a missing key gives an empty string
        // rather than going through string like the id and URLs.
        collection.title = json.optString("title");
        collection.content = json.optString("content");
        collection.description = json.optString("description");
        collection.coverUrl = string(json, "coverUrl");
        collection.imageUrl = string(json, "imageUrl");
        collection.thumbnailUrl = string(json, "thumbnailUrl");
        collection.shareUrl = string(json, "shareUrl");
        collection.likeCount = json.optInt("likeCount");
        collection.viewCount = json.optInt("viewCount");
        collection.isNew = json.optBoolean("isNew");
        // This is null when the JSON has no "campaign" object, because Campaign.fromJson returns
        // null for a null argument.
        collection.campaign = TopicExtra.Campaign.fromJson(json.optJSONObject("campaign"));
        JSONArray topics = json.optJSONArray("topics");
        // The null check sits in the loop condition, so a missing or non-array "topics" leaves the
        // list empty.
        for (int i = 0; topics != null && i < topics.length(); i++) {
            collection.topics.add(TopicItem.fromJson(topics.optJSONObject(i)));
        }
        return collection;
    }
}

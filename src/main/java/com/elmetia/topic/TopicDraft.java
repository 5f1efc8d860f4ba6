/*
 * Holds one topic or reply draft (type 0 or 1) with its text, images, optional video and publish
 * status. It converts itself to and from the JSON string that DraftManager stores per entry.
 * isBlank decides whether DraftManager keeps or drops the draft. updateContentHash bumps
 * lastModifiedTime when content, category or image paths change after the first hash.
 */
package com.elmetia.topic;

import android.text.TextUtils;

import com.kryptanium.util.KTLog;
import com.elmetia.core.KeyedItem;
import com.elmetia.model.ContentItem;
import com.elmetia.model.JsonModel;
import com.elmetia.model.PhotoItem;
import com.elmetia.model.TopicItem;
import com.elmetia.model.VideoItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicDraft implements KeyedItem, JsonModel, ContentItem {
    public int type = 0;
    public long id;
    public String content;
    /**
     * Synchronized on creation, but fromJSON replaces it with a plain ArrayList when the stored
     * JSON has an images array.
     */
    public List<PhotoItem> images = Collections.synchronizedList(new ArrayList<PhotoItem>());
    public String failureReason;
    public VideoItem video;
    public int category;
    public int status;
    public String title;
    public long lastModifiedTime;
    public TopicItem originalTopic;
    private int contentHash;


    TopicDraft() {
        // The creation time doubles as the id, which DraftManager and getKey use to find the
        // draft.
        id = System.currentTimeMillis();
        lastModifiedTime = id;

    }

    public boolean hasImages() {
        return this.images != null && !images.isEmpty();
    }

    @Override
    public void fromJSON(JSONObject jsonObj, String jsonStr) {
        // The JSONObject argument is ignored. A null string leaves every field and the hash
        // untouched.
        if (jsonStr != null) {
            try {
                JSONObject jso = new JSONObject(jsonStr);
                id = jso.optLong("id");
                category = jso.optInt("category");
                // optString yields an empty string for missing keys, and toJSON omits null fields,
                // so a null title or content comes back as empty.
                title = jso.optString("title");
                content = jso.optString("content");
                type = jso.optInt("type");
                lastModifiedTime = jso.optLong("lastModifiedTime");
                status = jso.optInt("status");
                //decode images
                JSONArray images = jso.optJSONArray("images");
                if (images != null) {
                    this.images = new ArrayList<PhotoItem>();
                    for (int i = 0, len = images.length(); i < len; i++) {

                        PhotoItem item = new PhotoItem();
                        item.fromJSON(null, images.getString(i));
                        this.images.add(item);
                    }
                }

                String videostr = jso.optString("video");
                if (!TextUtils.isEmpty(videostr)) {
                    video = new VideoItem();
                    video.fromJSON(null, videostr);
                }

                // For a type 1 entry without originalTopic, new JSONObject throws. That skips
                // failureReason and leaves originalTopic as an empty TopicItem.
                if (type == 1) {
                    originalTopic = new TopicItem();
                    originalTopic.fromJSON(new JSONObject(jso.optString("originalTopic")), jso.optString("originalTopic"));
                }

                failureReason = jso.optString("failureReason");


            } catch (Exception e) {
                KTLog.d("KTDraft", "", e);
            }
            // This runs even after a parse error. On a freshly constructed draft contentHash is 0,
            // so this first hash keeps the stored lastModifiedTime.
            updateContentHash();
        }

    }

    @Override
    public String toJSON() {
        // Any exception, such as a type 1 draft with a null originalTopic, makes this return null.
        String result = null;
        try {

            JSONObject jso = new JSONObject();
            jso.put("type", type);
            jso.put("id", id);
            jso.put("title", title);
            jso.put("category", category);
            jso.put("content", content);
            jso.put("lastModifiedTime", lastModifiedTime);
            jso.put("status", status);
            if (images != null) {
                JSONArray array = new JSONArray();
                for (PhotoItem item : images) {
                    // Each image goes in as its own JSON string, matching the getString read in
                    // fromJSON.
                    array.put(item.toJSON());
                }
                jso.put("images", array);
            }
            if (video != null) {
                jso.put("video", video.toJSON());
            }
            if (type == 1) {
                jso.put("originalTopic", originalTopic.toJSONString());
            }
            jso.put("failureReason", failureReason);
            result = jso.toString();
        } catch (Exception e) {
            KTLog.d("KTDraft", "", e);
        }
        return result;
    }

    @Override
    public String getKey() {
        return String.valueOf(id);
    }

    public boolean isBlank() {
        // Video is not considered, so a draft holding only a video counts as blank.
        return TextUtils.isEmpty(title) && TextUtils.isEmpty(content) && (images == null || images.isEmpty());
    }

    public void addImage(String key, String path, boolean hires) {
        PhotoItem item = new PhotoItem();
        item.key = key;
        item.path = path;
        item.hires = hires;
        this.images.add(item);
    }

    void uploadImages() throws IOException {
        // Stops at the first image whose upload throws; later images are not attempted.
        for (PhotoItem item : images) {
            item.upload();
        }
    }

    public boolean updateContentHash() {
        StringBuilder sb = new StringBuilder();
        // Title is not part of the hash, and a null content appends the text null.
        sb.append(content);
        sb.append(category);
        if (images != null) {
            for (PhotoItem item : images) {
                sb.append(item.path);
            }
        }
        int newHash = sb.toString().hashCode();
        boolean changed = (newHash != contentHash);
        // the first hash computed is not counted as a modification
        if (changed && contentHash != 0) {
            lastModifiedTime = System.currentTimeMillis();
        }
        contentHash = newHash;
        return changed;
    }
}

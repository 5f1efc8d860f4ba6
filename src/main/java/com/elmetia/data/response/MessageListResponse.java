package com.elmetia.data.response;

import com.elmetia.model.ContentItem;
import com.elmetia.model.MessageModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One page of the inbox, newest first. lastMsgId is the cursor for the next page: the id of the
 * oldest message in this page (or the cursor sent, when the page is empty).
 */
public class MessageListResponse {
    private final ArrayList<ContentItem> items = new ArrayList<ContentItem>();
    public String lastMsgId;

    public static MessageListResponse fromJson(JSONObject json) {
        MessageListResponse response = new MessageListResponse();
        JSONArray items = json.optJSONArray("items");
        // A missing items array gives an empty page. Every entry becomes a MessageModel.
        for (int i = 0; items != null && i < items.length(); i++) {
            response.items.add(MessageModel.fromJson(items.optJSONObject(i)));
        }
        // Without lastMsgId in the answer, the cursor is "0".
        response.lastMsgId = json.optString("lastMsgId", "0");
        return response;
    }

    /** The messages, each a MessageModel. */
    public ArrayList<ContentItem> getItems() {
        // This is the list itself, not a copy, so a caller's changes show in the response.
        return items;
    }
}

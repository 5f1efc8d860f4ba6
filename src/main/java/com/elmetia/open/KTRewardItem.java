package com.elmetia.open;

import com.elmetia.model.ContentItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/** One reward of a share campaign: an item of the game, its icon, and how many are given. */
public class KTRewardItem implements ContentItem {
    private String name;
    private String icon;
    private int value;

    public static KTRewardItem fromJson(JSONObject json) {
        KTRewardItem item = new KTRewardItem();
        item.name = json.optString("name");
        item.icon = json.isNull("icon") ? null : json.optString("icon");
        item.value = json.optInt("value");
        return item;
    }

    /** The rewards of a JSON array (none for null). */
    public static ArrayList<KTRewardItem> listFromJson(JSONArray array) {
        ArrayList<KTRewardItem> items = new ArrayList<KTRewardItem>();
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(fromJson(array.optJSONObject(i)));
        }
        return items;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public int getValue() {
        return value;
    }
}

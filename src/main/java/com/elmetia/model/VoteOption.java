package com.elmetia.model;

import org.json.JSONObject;

/** One option of a topic's vote, with how many voted for it. */
public class VoteOption {
    public String id;
    public String text;
    public int count;

    public static VoteOption fromJson(JSONObject json) {
        VoteOption option = new VoteOption();
        option.id = json.optString("id");
        option.text = json.optString("text");
        option.count = json.optInt("count");
        return option;
    }
}

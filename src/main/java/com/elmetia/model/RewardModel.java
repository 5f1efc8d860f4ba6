package com.elmetia.model;

import com.elmetia.open.KTRewardItem;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The server's answer to a share in a campaign: whether a reward is still to be had, and if so the
 * reward's id (to claim it) and its items.
 */
public class RewardModel {
    public boolean available;
    public String rewardId;
    public ArrayList<KTRewardItem> rewards;

    public static RewardModel fromJson(JSONObject json) {
        RewardModel model = new RewardModel();
        // False when the server leaves the key out.
        model.available = json.optBoolean("available");
        // Null rather than "" when the key is missing or null.
        model.rewardId = json.isNull("rewardId") ? null : json.optString("rewardId");
        model.rewards = KTRewardItem.listFromJson(json.optJSONArray("rewards"));
        return model;
    }
}

package com.elmetia.model;

import com.elmetia.open.KTRewardItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** What a topic carries beside its text: the topics it rewards sharing of, and its promotions. */
public class TopicExtra {
    public ArrayList<TopicItem> rewardTopics = new ArrayList<TopicItem>();
    public ArrayList<Promotion> promotions = new ArrayList<Promotion>();

    public static class Promotion {
        public String imageUrl;
    }

    /** A share campaign: the rewards for sharing, and the seconds it still runs. */
    public static class Campaign {
        public ArrayList<KTRewardItem> rewards;
        public long remainTime;

        /**
         * Null in, null out, so a missing object leaves the owner's field null.
         */
        static Campaign fromJson(JSONObject json) {
            if (json == null) {
                return null;
            }
            Campaign campaign = new Campaign();
            campaign.rewards = KTRewardItem.listFromJson(json.optJSONArray("rewards"));
            // 0 when the server sends no remaining time.
            campaign.remainTime = json.optLong("remainTime");
            return campaign;
        }
    }

    /** A running vote: the seconds it still runs. */
    public static class Vote {
        public long remainingTime;
    }

    /** A topic's video: its cover. */
    public static class Media {
        public String coverUrl;
    }

    /**
     * Null when the topic has no "extra" object.
     */
    static TopicExtra fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        TopicExtra extra = new TopicExtra();
        JSONArray topics = json.optJSONArray("rewardTopics");
        for (int i = 0; topics != null && i < topics.length(); i++) {
            extra.rewardTopics.add(TopicItem.fromJson(topics.optJSONObject(i)));
        }
        JSONArray promotions = json.optJSONArray("promotions");
        // Adds one Promotion per entry, so the list is as long as the array.
        for (int i = 0; promotions != null && i < promotions.length(); i++) {
            Promotion promotion = new Promotion();
            promotion.imageUrl = BaseModel.string(promotions.optJSONObject(i), "imageUrl");
            extra.promotions.add(promotion);
        }
        return extra;
    }
}

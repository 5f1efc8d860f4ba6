package com.elmetia.core.reward;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestAdapter;
import com.elmetia.core.ElmeTiaAPIInternal;
import com.elmetia.model.RewardModel;

import org.json.JSONObject;

/**
 * Share rewards on the community server. Each call returns its request's id; the adapter gets a
 * RewardModel (or the server's answer) on success, or a KTError.
 */
public class RewardApi {
    /** type of a shared topic. */
    public static final int TYPE_TOPIC = 0;
    /** type of a shared collection. */
    public static final int TYPE_COLLECTION = 1;

    /**
     * Casts the answer's data, so a successful share or claim must answer with a JSON object.
     */
    private static final ElmeTiaAPIInternal.ResultParser REWARD = new ElmeTiaAPIInternal.ResultParser() {

        @Override
        public Object parse(Object data) {
            return RewardModel.fromJson((JSONObject) data);
        }
    };

    private static KTNetRequest request(String path) {
        // Every path sits under reward/, for example reward/share.
        return ElmeTiaAPIInternal.request("reward/" + path);
    }

    /**
     * Tells the server the content (a topic or a collection, by type) was shared; the adapter gets
     * a RewardModel, available when the content's campaign still holds a reward for this share.
     */
    public static int requestShareReward(int type, String contentId, String platform, KTNetRequestAdapter adapter) {
        // type is sent as a decimal string, so TYPE_TOPIC goes as "0".
        return ElmeTiaAPIInternal.send(request("share").addField("type", String.valueOf(type))
                .addField("contentId", contentId).addField("platform", platform), REWARD, adapter);
    }

    /** Tells the server the user has seen the reward. */
    public static int markRewardSeen(String rewardId, KTNetRequestAdapter adapter) {
        // There is no parser, so the adapter gets the server's answer as it came.
        return ElmeTiaAPIInternal.send(request("mark_seen").addField("rewardId", rewardId), null, adapter);
    }

    /** Claims the reward for the logged-in user; the adapter gets the RewardModel claimed. */
    public static int claimReward(String rewardId, KTNetRequestAdapter adapter) {
        return ElmeTiaAPIInternal.send(request("claim").addField("rewardId", rewardId), REWARD, adapter);
    }
}

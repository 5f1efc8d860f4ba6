package com.elmetia.share;

import com.kryptanium.plugin.KTPluginExecutor;

/** What a share posts (a topic, type 0, or a collection, type 1) and how the share goes. */
public class ShareContent {
    /**
     * ShareHelper posts title through thumbnailUrl under their own names as the status's keys, and
     * imageUrl only when showImage is set.
     */
    public String title;
    public String text;
    public String url;
    public String subject;
    public String description;
    public String imageUrl;
    public String thumbnailUrl;
    /** Posted on the SDK's bus once the status is posted. */
    public String successEvent;
    /** Whether the image goes with the status. */
    public boolean showImage = true;
    /** Post to the first platform at once, without offering a choice. */
    public boolean directShare;
    /** No reward is asked for after the share: the callback is not told. */
    public boolean skipRewardCheck;
    /** The content has no reward campaign. */
    public boolean withoutReward;
    public int type;
    public String contentId;
    /** Told how the post went (unless skipRewardCheck, then only of failure). */
    public KTPluginExecutor.CallbackAdapter callback;
}

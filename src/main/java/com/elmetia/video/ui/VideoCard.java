package com.elmetia.video.ui;

import android.view.View;

import com.elmetia.image.ImageLoader;
import com.elmetia.model.KTVideo;
import com.elmetia.model.TopicItem;

/**
 * A video's card in a list or a topic, bound by PageUtils.bindVideoCard: the card's view, the video
 * (and its topic, if any), its width and shape, and the loader of its cover.
 */
public class VideoCard {
    public View rootView;
    public KTVideo video;
    public TopicItem topic;
    public int width;
    /**
     * Width over height, 16:9 by default, about 1.78.
     */
    public float aspectRatio = 16f / 9f;
    /** Keep the card's width when the device cannot play videos. */
    public boolean keepWidth;
    /** The list is scrolling. */
    public boolean running;
    public ImageLoader imageLoader = new ImageLoader();
}

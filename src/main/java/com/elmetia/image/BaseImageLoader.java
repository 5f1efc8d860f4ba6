package com.elmetia.image;

import android.view.View;
import android.widget.ImageView;

import com.kryptanium.util.bitmap.DisplayOptions;
import com.elmetia.core.ChatItem;
import com.elmetia.media.ImageConfig;

/**
 * An ImageLoader for a row or a view that follows display options: their default image stands in
 * while loading and on failure, and images are decoded no larger than their size unless a limit is
 * set.
 */
public class BaseImageLoader extends ImageLoader {
    protected DisplayOptions options;
    private int limit;
    private int loadStatus = -1;

    public BaseImageLoader(ChatItem item, DisplayOptions options) {
        // Null options fall back to the defaults, so options is never null.
        this.options = options == null ? ImageConfig.defaultOptions() : options;
    }

    public BaseImageLoader(ImageView imageView, DisplayOptions options) {
        this.options = options == null ? ImageConfig.defaultOptions() : options;
    }

    /** The longest side images are decoded to: a positive limit, -1 for full size, 0 for the options' size. */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * -1 (the default): the default image is shown while an image loads; 0: the view keeps what it
     * shows (its size is already known) until the image arrives.
     */
    protected void setLoadStatus(int status) {
        loadStatus = status;
    }

    @Override
    protected int getMaxSize() {
        // A positive size from the base class wins. Otherwise, with base 0, limit 0 and
        // options.maxSize 512 the result is 512, and with limit -1 it is -1 (full size).
        int scaled = super.getMaxSize();
        if (scaled > 0) {
            return scaled;
        }
        return limit != 0 ? limit : options.maxSize;
    }

    @Override
    protected void showDefaultImage(View view) {
        // Status 0: the view keeps its current image while loading.
        if (loadStatus == 0) {
            return;
        }
        // An id of 0 means the options have no default image, so the base loader's default is
        // used.
        if (options.defaultImageResId != 0) {
            ((ImageView) view).setImageResource(options.defaultImageResId);
        } else {
            super.showDefaultImage(view);
        }
    }
}

package com.elmetia.cache;

import com.kryptanium.util.bitmap.BitmapFetcher;
import com.elmetia.core.ChatItem;
import com.elmetia.image.ImageLoader;

/**
 * The image loader of a list row, over the fetcher it is given.
 */
public class ItemImageLoader extends ImageLoader {

    public ItemImageLoader(ChatItem item, BitmapFetcher fetcher) {
        super(fetcher);
    }
}

package com.elmetia.manager;

import com.kryptanium.util.bitmap.BitmapFetcher;
import com.elmetia.media.ImageCache;

/**
 * Holds the SDK's one bitmap fetcher, which keeps what it fetches in the SDK's image cache.
 */
public class ImageManager {
    private static BitmapFetcher fetcher;

    /**
     * Synchronized so that only one fetcher is ever made; later calls return at once.
     */
    public static synchronized void init() {
        if (fetcher == null) {
            fetcher = new BitmapFetcher(ImageCache.defaultCache());
        }
    }

    public static synchronized BitmapFetcher getBitmapFetcher() {
        init();
        return fetcher;
    }
}

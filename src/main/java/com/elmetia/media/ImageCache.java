package com.elmetia.media;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The SDK's memory cache of images by URL, sized to an eighth of the memory the app may use.
 */
public class ImageCache {
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(
            (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public static LruCache<String, Bitmap> defaultCache() {
        return CACHE;
    }
}

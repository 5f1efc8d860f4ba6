// Stand-in for the maker's image loader (com.kryptanium.util.bitmap): fetches an image by URL through the HTTP client and decodes it, keeping it in memory when asked.
package com.kryptanium.util.bitmap;

import android.graphics.Bitmap;
import android.util.LruCache;

public class ImageLoader {
	private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private boolean cacheEnabled;

	public void setCacheEnabled(boolean enabled) {
		cacheEnabled = enabled;
	}

	public void load(final String url, final BitmapLoadListener listener) {
		new BitmapFetcher(cacheEnabled ? CACHE : null).fetch(url, 0, listener);
	}
}

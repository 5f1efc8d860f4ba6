// Stand-in for the maker's bitmap fetcher (com.kryptanium.util.bitmap): fetches an image by URL through the HTTP client (or reads a local file), decodes it and keeps it in a memory cache.
package com.kryptanium.util.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestAdapter;

public class BitmapFetcher {
	private final LruCache<String, Bitmap> cache;

	/** cache may be null: nothing is kept. */
	public BitmapFetcher(LruCache<String, Bitmap> cache) {
		this.cache = cache;
	}

	public Bitmap getCached(String url) {
		return cache == null || url == null ? null : cache.get(url);
	}

	/**
	 * Fetches url (http(s) or a local file path), decoded so its longest side is at most maxSize
	 * (0 or less: full size); the listener hears the result on the main thread.
	 */
	public void fetch(final String url, final int maxSize, final BitmapLoadListener listener) {
		listener.onLoadStarted(url);
		Bitmap cached = getCached(url);
		if (cached != null) {
			listener.onLoaded(url, cached);
			return;
		}
		if (url == null) {
			listener.onFailed(url);
			return;
		}
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			int size = maxSize > 0 ? maxSize : Integer.MAX_VALUE;
			deliver(url, BitmapUtil.optimizeBitmap(url, size, size), listener);
			return;
		}
		new KTNetRequest(url).start(new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
				deliver(url, success ? decode((byte[]) result, maxSize) : null, listener);
			}
		});
	}

	private void deliver(String url, Bitmap bitmap, BitmapLoadListener listener) {
		if (bitmap == null) {
			listener.onFailed(url);
			return;
		}
		if (cache != null) {
			cache.put(url, bitmap);
		}
		listener.onLoaded(url, bitmap);
	}

	static Bitmap decode(byte[] data, int maxSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (maxSize > 0) {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxSize) {
				options.inSampleSize *= 2;
			}
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}

// Stand-in for the maker's image loader (com.kryptanium.util.bitmap): fetches an image by URL through the HTTP client and decodes it, keeping it in memory when asked.
package com.kryptanium.util.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestAdapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageLoader {
	private static final Map<String, Bitmap> CACHE = new ConcurrentHashMap<String, Bitmap>();
	private boolean cacheEnabled;

	public void setCacheEnabled(boolean enabled) {
		cacheEnabled = enabled;
	}

	public void load(final String url, final ImageLoadListener listener) {
		listener.onLoadStarted(url);
		Bitmap cached = cacheEnabled ? CACHE.get(url) : null;
		if (cached != null) {
			listener.onLoaded(url, cached);
			return;
		}
		new KTNetRequest(url).start(new KTNetRequestAdapter() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
				byte[] data = (byte[]) result;
				Bitmap bitmap = success ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
				if (bitmap != null && cacheEnabled) {
					CACHE.put(url, bitmap);
				}
				listener.onLoaded(url, bitmap);
			}
		});
	}
}

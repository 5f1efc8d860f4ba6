// Stand-in for the maker's image-load callback (com.kryptanium.util.bitmap): told on the main thread how fetching one image went.
package com.kryptanium.util.bitmap;

import android.graphics.Bitmap;

public interface BitmapLoadListener {
	default void onLoadStarted(String url) {
	}

	/** The image arrived; bitmap is null when it failed and onFailed was not overridden. */
	void onLoaded(String url, Bitmap bitmap);

	/** The image could not be fetched or decoded; by default the same as onLoaded with no bitmap. */
	default void onFailed(String url) {
		onLoaded(url, null);
	}
}

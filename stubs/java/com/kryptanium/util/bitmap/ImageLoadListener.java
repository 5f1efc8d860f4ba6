// Stand-in for the maker's image-load callback (com.kryptanium.util.bitmap).
package com.kryptanium.util.bitmap;

import android.graphics.Bitmap;

public interface ImageLoadListener {
	void onLoadStarted(String imageUrl);

	/** On the main thread; bitmap is null when the image could not be fetched or decoded. */
	void onLoaded(String imageUrl, Bitmap bitmap);
}

// Stand-in for the maker's batch-download callback (com.kryptanium.util.bitmap): told on the main thread when a set of images has been fetched.
package com.kryptanium.util.bitmap;

import android.graphics.Bitmap;

public interface BatchDownloadListener {
	/** bitmaps[i] is the image of urls[i], null where that one failed. */
	void onDownloadFinished(String[] urls, Bitmap[] bitmaps);

	/** Not one of the images could be fetched. */
	void onDownloadFailed(String[] urls);
}

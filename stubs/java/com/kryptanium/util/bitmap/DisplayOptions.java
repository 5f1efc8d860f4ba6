// Stand-in for the maker's image display options (com.kryptanium.util.bitmap): what a view shows while its image loads or when it fails, and how large images are decoded.
package com.kryptanium.util.bitmap;

public class DisplayOptions {
	/** Drawable shown while loading and when the load fails; 0 for none. */
	public int defaultImageResId;
	/** Longest side, in pixels, an image is decoded to; 0 or less for full size. */
	public int maxSize;

	public DisplayOptions(int defaultImageResId, int maxSize) {
		this.defaultImageResId = defaultImageResId;
		this.maxSize = maxSize;
	}
}

// Stand-in for the maker's bitmap helper (com.kryptanium.util.bitmap): decodes files scaled down to a size, encodes JPEG, fetches a set of images, and lends a thread pool for image work.
package com.kryptanium.util.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class BitmapUtil {
	private static final Executor THREAD_POOL = Executors.newFixedThreadPool(2, r -> {
		Thread thread = new Thread(r, "BitmapUtil");
		thread.setDaemon(true);
		return thread;
	});

	private BitmapUtil() {
	}

	/** The image at path, scaled to fit within width x height (never up); null when it cannot be decoded. */
	public static Bitmap optimizeBitmap(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		while (options.outWidth / (options.inSampleSize * 2) >= width
				&& options.outHeight / (options.inSampleSize * 2) >= height) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		if (scale >= 1) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}

	public static byte[] bitmapToJpeg(Bitmap bitmap) {
		return bitmapToJpeg(bitmap, 90);
	}

	public static byte[] bitmapToJpeg(Bitmap bitmap, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		return out.toByteArray();
	}

	/** Background threads for decoding and encoding images. */
	public static Executor getThreadPool() {
		return THREAD_POOL;
	}

	/**
	 * Fetches every URL (through cache, which keeps them); once all have been tried the listener
	 * hears them on the main thread: finished when at least one arrived, failed otherwise.
	 */
	public static void batchDownload(final String[] urls, LruCache<String, Bitmap> cache,
			final BatchDownloadListener listener) {
		final Bitmap[] bitmaps = new Bitmap[urls.length];
		if (urls.length == 0) {
			listener.onDownloadFailed(urls);
			return;
		}
		final int[] pending = { urls.length };
		BitmapFetcher fetcher = new BitmapFetcher(cache);
		for (int i = 0; i < urls.length; i++) {
			final int index = i;
			fetcher.fetch(urls[i], 0, new BitmapLoadListener() {
				@Override
				public void onLoaded(String url, Bitmap bitmap) {
					bitmaps[index] = bitmap;
					if (--pending[0] > 0) {
						return;
					}
					for (Bitmap b : bitmaps) {
						if (b != null) {
							listener.onDownloadFinished(urls, bitmaps);
							return;
						}
					}
					listener.onDownloadFailed(urls);
				}
			});
		}
	}
}

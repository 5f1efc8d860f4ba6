package com.elmetia.image;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.kryptanium.util.bitmap.BitmapFetcher;
import com.kryptanium.util.bitmap.BitmapLoadListener;
import com.elmetia.manager.ImageManager;
import com.elmetia.sdk.R;

/**
 * Shows an image fetched by URL (or read from a local path) in an ImageView. The view is tagged
 * (R.id.kt_tag) with the URL it is to show, so an image that arrives after the view was reused for
 * another URL is not put in it. A listener, when set, hears each load.
 */
public class ImageLoader {
    protected final BitmapFetcher fetcher;
    protected BitmapLoadListener listener;
    private int scaledSize;

    /** A loader over the SDK's fetcher and image cache. */
    public ImageLoader() {
        this(ImageManager.getBitmapFetcher());
    }

    public ImageLoader(BitmapFetcher fetcher) {
        this.fetcher = fetcher;
    }

    public void setListener(BitmapLoadListener listener) {
        this.listener = listener;
    }

    /**
     * Shows url's image in view. now is false while a list is scrolling; the image is fetched
     * either way, and shown at once when it is in the cache.
     */
    public void load(String url, ImageView view, boolean now) {
        // The tag is set before the cache check so that a fetch still running for this view's
        // previous URL sees a different tag on arrival and leaves the view alone.
        view.setTag(R.id.kt_tag, url);
        Bitmap cached = fetcher.getCached(url);
        // On a cache hit the bitmap is shown right away and the listener is told at once. The
        // default image is not shown first.
        if (cached != null) {
            onBitmapLoaded(view, cached, url);
        } else {
            displayImage(view, url);
        }
    }

    /** Shows the image at a local path (or URL), decoded to fit within width x height. */
    public void loadScaled(String path, int width, int height, ImageView view, boolean now) {
        // Only the longest side counts: 240 x 160 decodes to at most 240. displayImage reads it
        // through getMaxSize within this call.
        scaledSize = Math.max(width, height);
        try {
            load(path, view, now);
        } finally {
            // Reset in finally, so later plain load calls decode at full size even if this load
            // threw.
            scaledSize = 0;
        }
    }

    /** The longest side images are decoded to; 0 or less for full size. */
    protected int getMaxSize() {
        return scaledSize;
    }

    /** Shown while the image loads and when it fails. */
    protected void showDefaultImage(View view) {
        ((ImageView) view).setImageDrawable(null);
    }

    /** Fetches uri for the view; a null uri fails at once. */
    protected void displayImage(final View view, final String uri) {
        // Cleared before fetching, so a reused view does not show its previous image while this
        // one loads.
        showDefaultImage(view);
        fetcher.fetch(uri, getMaxSize(), new BitmapLoadListener() {
            @Override
            public void onLoadStarted(String url) {
                if (listener != null) {
                    listener.onLoadStarted(url);
                }
            }

            @Override
            public void onLoaded(String url, Bitmap bitmap) {
                Object tag = view.getTag(R.id.kt_tag);
                // Checked against the tag at arrival time, so only the URL most recently requested
                // for this view is shown. A null uri matches only a null tag.
                if (uri == null ? tag == null : uri.equals(tag)) {
                    onBitmapLoaded(view, bitmap, uri);
                }
            }
        });
    }

    /** The image arrived (bitmap null when it failed): shows it and tells the listener. */
    protected void onBitmapLoaded(View view, Bitmap bitmap, String uri) {
        if (bitmap != null) {
            ((ImageView) view).setImageBitmap(bitmap);
        } else {
            showDefaultImage(view);
        }
        // The listener hears onFailed when the bitmap is null, and onLoaded otherwise.
        if (listener != null) {
            if (bitmap != null) {
                listener.onLoaded(uri, bitmap);
            } else {
                listener.onFailed(uri);
            }
        }
    }

    /** url's image when it is in the cache (else null, and it is fetched for next time). */
    public static Bitmap getBitmap(android.content.Context context, String url, boolean fetch, boolean scaled) {
        if (url == null || url.length() == 0) {
            return null;
        }
        // This only checks the cache. On a miss it returns null and starts the fetch without
        // waiting, so a later call can find the image.
        Bitmap cached = ImageManager.getBitmapFetcher().getCached(url);
        if (cached == null && fetch) {
            loadBitmap(context, url, null, false);
        }
        return cached;
    }

    /** Fetches url's image for the listener; with no url there is nothing to fetch, and it is told so at once (no bitmap). */
    public static void loadBitmap(android.content.Context context, String url, BitmapLoadListener listener, boolean scaled) {
        // An empty url counts as none. The listener gets onLoaded with a null bitmap, not
        // onFailed.
        if (url == null || url.length() == 0) {
            if (listener != null) {
                listener.onLoaded(url, null);
            }
            return;
        }
        // The fetcher is always handed a listener; with none given, one that ignores the result.
        // Max size 0 decodes at full size.
        ImageManager.getBitmapFetcher().fetch(url, 0, listener != null ? listener : new BitmapLoadListener() {
            @Override
            public void onLoaded(String u, Bitmap bitmap) {
            }
        });
    }
}

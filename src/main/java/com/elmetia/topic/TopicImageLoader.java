/*
 * Loads topic pictures and sizes the target view to the bitmap's aspect ratio, capped by a height
 * resource and an optional maximum width. The first load of a uri records its dimensions in a
 * static cache. Later displays of the same uri use the cache to size the view before the base
 * loader runs.
 */
package com.elmetia.topic;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.kryptanium.util.SysUtils;
import com.kryptanium.util.bitmap.DisplayOptions;
import com.elmetia.core.AppContextHolder;
import com.elmetia.core.ChatItem;
import com.elmetia.image.BaseImageLoader;
import com.elmetia.media.ImageConfig;
import com.elmetia.sdk.R;

import java.util.HashMap;
import java.util.Map;

public class TopicImageLoader extends BaseImageLoader {

    /**
     * Shared across instances and never pruned. Each value packs width in the high 16 bits and
     * height in the low 16, so each side must stay below 65536. Example: 300 x 200 becomes 300 <<
     * 16 | 200 = 19661000.
     */
    private static Map<String, Integer> sizeCache = new HashMap<String, Integer>();

    /**
     * Pixel cap on width; zero or less disables it.
     */
    private int maxWidth;

    public TopicImageLoader(ChatItem item,  DisplayOptions options, int maxWidth) {
        super(item, options);
        if (options == null) {
            this.options = ImageConfig.defaultOptions();
        }
        this.maxWidth = maxWidth;
    }

    public TopicImageLoader(ImageView imageView, DisplayOptions options, int maxWidth) {
        super(imageView, options);
        if (options == null) {
            this.options = ImageConfig.defaultOptions();
        }
        this.maxWidth = maxWidth;
    }

    @Override
    protected void onBitmapLoaded(View imageView, Bitmap bitmap, String uri) {
        if (bitmap != null) {
            int width = bitmap.getWidth();//dp
            int height = bitmap.getHeight();//dp
            applyImageSize(imageView, width, height);
            sizeCache.put(uri, (width << 16) | height);
        } else {
            // A failed load clears the kt_tag tag on the view.
            imageView.setTag(R.id.kt_tag, null);
        }
        super.onBitmapLoaded(imageView, bitmap, uri);

    }

    private void applyImageSize(View view, int width, int height) {
        Context context = AppContextHolder.getContext();
        ViewGroup.LayoutParams lp;
        view.setVisibility(View.VISIBLE);
        lp = view.getLayoutParams();
        //height<=maxHeight && width=height*width/height<=maxWidth
        int pxWidth = SysUtils.dip2px(context, width);
        int pxHeight = SysUtils.dip2px(context, height);
        int maxHeight = context.getResources().getDimensionPixelSize(R.dimen.kt_topic_detail_image_height);
        // Example at density 2 with a 480 px height cap and maxWidth 600: a 400 x 300 bitmap
        // becomes 800 x 600 px. Height is capped to 480 and width becomes 480 * 800 / 600 = 640,
        // which exceeds 600, so the result is 600 x 450. Integer division truncates.
        height = Math.min(maxHeight, pxHeight);
        width = height * pxWidth / pxHeight;
        if (maxWidth > 0 && width > maxWidth) {
            height = maxWidth * pxHeight / pxWidth;
            width = maxWidth;
        }

        lp.width = width;
        lp.height = height;
        view.setLayoutParams(lp);
    }

    @Override
    protected void displayImage(View imageView, String uri) {
        if (uri != null) {
            Integer packedSize = sizeCache.get(uri);
            if (packedSize != null) {
                // Unpacking mirrors the packing in onBitmapLoaded, so the view gets its final size
                // before the base loader fetches the bitmap.
                applyImageSize(imageView, (packedSize >> 16) & 0xffff, packedSize & 0xffff);
                setLoadStatus(0);
                super.displayImage(imageView, uri);
                setLoadStatus(-1);
            } else {
                super.displayImage(imageView, uri);
            }
        } else {
            super.displayImage(imageView, uri);
        }

    }
}

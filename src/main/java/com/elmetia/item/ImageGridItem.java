/*
 * Binds one photo into a square ImageView cell and handles taps on it. The constructor stores the
 * photo, the cell's side in pixels and the list of all grid photos. onCreateViewHolder sizes the
 * image to width by width, and onBindData loads a thumbnail URL through the item's image loader. A
 * tap either dispatches the photo's url to the listener or opens the gallery at this photo's index
 * in the list.
 */
package com.elmetia.item;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.elmetia.cache.ItemImageLoader;
import com.elmetia.core.ChatItem;
import com.elmetia.core.Constants;
import com.elmetia.core.DataModel;
import com.elmetia.core.base.ClickListener;
import com.elmetia.core.base.PageUtils;
import com.elmetia.manager.ImageManager;
import com.elmetia.model.PhotoItem;
import com.elmetia.sdk.R;
import com.elmetia.tools.EventTracker;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One square cell of an image grid. A tap dispatches action 50 with the image's url to the
 * listener; without a listener it opens the gallery over all the grid's images at this one.
 */
public class ImageGridItem extends ChatItem {
    private PhotoItem photo;
    private int width;
    private ArrayList<PhotoItem> images;

    public ImageGridItem(PhotoItem photo, int width, PhotoItem single, ArrayList<PhotoItem> images) {
        this.photo = photo;
        this.width = width;
        this.images = images;
        imageLoader = new ItemImageLoader(this, ImageManager.getBitmapFetcher());
    }

    @Override
    protected Object onCreateViewHolder(View view) {
        ImageView image = (ImageView) view.findViewById(R.id.kt_item_image);
        ViewGroup.LayoutParams params = image.getLayoutParams();
        // A view not yet attached to a parent can have no layout params; new ones are made so the
        // size can still be set.
        if (params == null) {
            params = new AbsListView.LayoutParams(width, width);
        }
        // Both sides get the same value, so a width of 200 gives a 200 by 200 cell.
        params.width = width;
        params.height = width;
        image.setLayoutParams(params);
        return image;
    }

    @Override
    protected void onBindData(Object viewHolder, boolean scrolling) {
        ImageView image = (ImageView) viewHolder;
        // The thumbnail URL is built at the constants' size rather than using the photo's full
        // url; !scrolling tells the loader whether the list is at rest.
        imageLoader.load(EventTracker.getThumbnailUrl(photo.url, Constants.IMAGE_WIDTH, Constants.IMAGE_HEIGHT), image, !scrolling);
    }

    @Override
    protected void onBindListeners(Object viewHolder) {
        ((ImageView) viewHolder).setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                if (listener != null) {
                    dispatchEvent(50, photo.url);
                } else {
                    Intent intent = new Intent();
                    HashMap<String, Object> extra = new HashMap<String, Object>();
                    intent.putExtra("image_isPreview", true);
                    // With no list the position is 0. Otherwise indexOf gives the index, and -1
                    // for a url not in the list is raised to 0, so the gallery opens at its first
                    // image.
                    intent.putExtra("image_postion", images == null ? 0 : Math.max(0, indexOf()));
                    extra.put("image_urls", images);
                    PageUtils.showImageGallery(intent, extra, null);
                }
            }
        });
    }

    /**
     * Linear search by url, where the first equal url wins: for three photos with this url at
     * index 2, it returns 2.
     */
    private int indexOf() {
        for (int i = 0; i < images.size(); i++) {
            if (photo.url.equals(images.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public DataModel getData() {
        return null;
    }

    @Override
    public Object getModel() {
        return photo;
    }

    @Override
    public String getIdentifier() {
        return photo.url;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.kt_row_grid_image;
    }

    @Override
    protected boolean isValidHolder(Object data) {
        return data instanceof ImageView;
    }
}

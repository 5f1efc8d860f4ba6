package com.elmetia.core.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.fragment.BaseFragment;
import com.elmetia.model.PhotoItem;
import com.kryptanium.util.bitmap.BitmapUtil;
import com.kryptanium.util.bitmap.BitmapLoadListener;
import com.kryptanium.util.bitmap.ImageLoader;

import java.util.HashMap;
import java.util.List;

/**
 * Pages through the images under "image_urls" (PhotoItems, by URL or local path), starting at the
 * intent's "image_postion": a tap on the left half goes back, on the right half forward, and past the
 * last image closes the page, as does the close button at the top.
 */
public class ImageGalleryPage extends BaseFragment {

    private final List<PhotoItem> images;
    private final ImageLoader loader = new ImageLoader();
    private int position;
    private ImageView imageView;
    private TextView indexText;

    @SuppressWarnings("unchecked")
    public ImageGalleryPage(Context context, Intent intent, HashMap<String, Object> viewModels) {
        super(context, intent, viewModels);
        images = (List<PhotoItem>) viewModels.get("image_urls");
        position = Math.max(0, Math.min(images.size() - 1, intent.getIntExtra("image_postion", 0)));
        loader.setCacheEnabled(true);
    }

    @Override
    protected View createContentView(Context context) {
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xFF000000);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        indexText = new TextView(context);
        indexText.setTextColor(0xFFFFFFFF);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = 40;
        root.addView(indexText, lp);
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    turn(event.getX() < v.getWidth() / 2f ? -1 : 1);
                }
                return true;
            }
        });
        TextView close = new TextView(context);
        close.setId(com.elmetia.sdk.R.id.kt_close);
        close.setText(com.elmetia.sdk.R.string.kt_close);
        close.setTextColor(0xFFFFFFFF);
        close.setPadding(30, 30, 30, 30);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePage(getContext());
            }
        });
        root.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        show();
        return root;
    }

    private void turn(int step) {
        int next = position + step;
        if (next >= images.size()) {
            closePage(getContext());
        } else if (next >= 0) {
            position = next;
            show();
        }
    }

    private void show() {
        indexText.setText((position + 1) + "/" + images.size());
        imageView.setImageBitmap(null);
        PhotoItem photo = images.get(position);
        if (TextUtils.isEmpty(photo.url)) {
            imageView.setImageBitmap(BitmapUtil.optimizeBitmap(photo.path,
                    imageView.getResources().getDisplayMetrics().widthPixels,
                    imageView.getResources().getDisplayMetrics().heightPixels));
            return;
        }
        final int shown = position;
        loader.load(photo.url, new BitmapLoadListener() {
            @Override
            public void onLoaded(String imageUrl, Bitmap bitmap) {
                if (shown == position && bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        });
    }
}

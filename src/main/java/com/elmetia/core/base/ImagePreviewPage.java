package com.elmetia.core.base;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.elmetia.fragment.BaseFragment;
import com.kryptanium.util.bitmap.BitmapUtil;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Shows one local image full screen: "image_path" is a file path or a content Uri, read through the
 * given resolver. A tap closes the page.
 */
public class ImagePreviewPage extends BaseFragment {

    private final ContentResolver resolver;
    private final Object imagePath;

    public ImagePreviewPage(Context context, ContentResolver resolver, Intent intent, HashMap<String, Object> viewModels) {
        super(context, intent, viewModels);
        this.resolver = resolver;
        imagePath = intent.getExtras() == null ? null : intent.getExtras().get("image_path");
    }

    @Override
    protected View createContentView(Context context) {
        ImageView image = new ImageView(context);
        image.setBackgroundColor(0xFF000000);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Bitmap bitmap = load(context);
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
        }
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePage(getContext());
            }
        });
        return image;
    }

    private Bitmap load(Context context) {
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        if (imagePath instanceof String) {
            return BitmapUtil.optimizeBitmap((String) imagePath, width, height);
        }
        if (imagePath instanceof Uri) {
            try {
                InputStream in = resolver.openInputStream((Uri) imagePath);
                try {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}

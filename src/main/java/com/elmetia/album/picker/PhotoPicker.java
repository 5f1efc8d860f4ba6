package com.elmetia.album.picker;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elmetia.activity.PhotoPickListener;
import com.elmetia.fragment.BaseFragment;
import com.elmetia.model.PhotoItem;
import com.elmetia.sdk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The images of the media store, newest first, each by its file name; a tap picks it (up to
 * "imageMaxCount", here one at a time), tells the "photoRequestListener" and closes the page.
 */
public class PhotoPicker extends BaseFragment {
    private final PhotoPickListener listener;

    public PhotoPicker(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);
        listener = (PhotoPickListener) params.get("photoRequestListener");
    }

    @Override
    protected View createTitleBar(Context context) {
        TextView title = new TextView(context);
        title.setText(R.string.kt_chat_pick_photo);
        title.setPadding(20, 20, 20, 20);
        return title;
    }

    @Override
    protected View createContentView(final Context context) {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA }, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        while (cursor != null && cursor.moveToNext()) {
            final PhotoItem photo = new PhotoItem();
            photo.path = cursor.getString(1);
            photo.mediaUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
            TextView row = new TextView(context);
            row.setText(new File(photo.path).getName());
            row.setPadding(20, 20, 20, 20);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<PhotoItem> picked = new ArrayList<PhotoItem>();
                    picked.add(photo);
                    goBack(context);
                    if (listener != null) {
                        listener.onPhotosPicked(picked);
                    }
                }
            });
            list.addView(row);
        }
        if (cursor != null) {
            cursor.close();
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        return scroll;
    }
}

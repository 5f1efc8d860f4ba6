package com.elmetia.tools;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.elmetia.core.base.PageUtils;
import com.elmetia.model.PhotoItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Takes a picture of the game's screen (the activity's window), saves it as a PNG and puts it in
 * the media store, tells the callback, then opens the preview (which posts "kt_image_preview_finish"
 * when it closes).
 */
public class ScreenshotPicker {

    public interface Callback {
        void onPicked(byte method, ArrayList<PhotoItem> photos);
    }

    public static void pick(Activity activity, boolean crop, Callback callback) {
        View screen = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a zero size, as happens before the window is laid out, so
        // each side is at least 1.
        int width = Math.max(1, screen.getWidth());
        int height = Math.max(1, screen.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        ArrayList<PhotoItem> photos = new ArrayList<PhotoItem>();
        try {
            // The time in the name keeps each shot's file apart.
            File file = new File(activity.getCacheDir(), "screenshot-" + System.currentTimeMillis() + ".png");
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            PhotoItem photo = new PhotoItem();
            photo.path = file.getPath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName()); // the media store takes no file path (_data) since Android 10
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            photo.mediaUri = uri;
            photos.add(photo);
        } catch (Exception e) {
            // Any failure while saving gives the callback null in place of a list.
            photos = null;
        }
        callback.onPicked((byte) 0, photos);
        // The preview opens only after the callback, and only when saving worked.
        if (photos != null) {
            PageUtils.previewImage(activity.getContentResolver(), photos.get(0).path);
        }
    }
}

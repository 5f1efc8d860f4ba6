package com.elmetia.model;

import com.elmetia.core.AppContextHolder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An image: a local file (path) or one on the server (url). A draft's images are copied into the
 * SDK's own folder when the draft is saved, so the draft keeps them when the originals go.
 */
public class PhotoItem implements JsonModel {
    public String key;
    public String path;
    public String url;
    /** The photo's row in the media store, when it has one. */
    public android.net.Uri mediaUri;
    /** Whether the image is sent at full resolution. */
    public boolean hires;

    /**
     * When jsonStr does not parse, the fields keep their current values.
     */
    public void fromJSON(JSONObject json, String jsonStr) {
        try {
            if (json == null) {
                json = new JSONObject(jsonStr);
            }
        } catch (JSONException e) {
            return;
        }
        // Keys toJSON left out because they were null come back as null.
        key = json.optString("key", null);
        path = json.optString("path", null);
        url = json.optString("url", null);
        // mediaUri is never written or read, so it does not survive saving.
        hires = json.optBoolean("hires");
    }

    /**
     * put with a null value leaves the key out.
     */
    public String toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("key", key);
            json.put("path", path);
            json.put("url", url);
            json.put("hires", hires);
        } catch (JSONException e) {
            // Null when the object cannot be built.
            return null;
        }
        return json.toString();
    }

    /** Copies the local file into the SDK's image folder (once) and points path at the copy. */
    public void upload() throws IOException {
        // Nothing to copy for an image that only has a url.
        if (path == null) {
            return;
        }
        File dir = new File(AppContextHolder.getContext().getFilesDir(), "elmetia_images");
        File source = new File(path);
        // A file already in the folder is not copied again, which makes repeated saves do the copy
        // only once. A missing source leaves path as it is.
        if (dir.equals(source.getParentFile()) || !source.exists()) {
            return;
        }
        dir.mkdirs();
        // The time prefix keeps files with the same name apart, e.g. "<millis>_a.jpg".
        File copy = new File(dir, System.currentTimeMillis() + "_" + source.getName());
        InputStream in = new FileInputStream(source);
        OutputStream out = new FileOutputStream(copy);
        try {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the file, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
        // Only reached after a full copy; when an IOException is thrown, path still names the
        // original.
        path = copy.getPath();
    }
}

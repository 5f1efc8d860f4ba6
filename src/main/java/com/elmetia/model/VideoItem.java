/*
 * Holds a video being published and saves or restores it as JSON through toJSON and fromJSON. This
 * lets a draft keep its local paths, size and upload details. getSize gives the dimensions from
 * the stored width and height, or else reads just the cover image's bounds from disk.
 */
package com.elmetia.model;

import android.graphics.BitmapFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A video being published: the local file and its cover, and what the server gave for its upload.
 */
public class VideoItem implements JsonModel {
    public String localPath;
    public String coverPath;
    /** In seconds. */
    public long duration;
    public int width;
    public int height;
    /** Sent along when the video topic is created. */
    public Map<String, Object> extras;
    public String videoId;
    public String uploadToken;
    public String uploadKey;

    /** The video's width and height: as known, else the cover image's; null when neither is. */
    public int[] getSize() {
        // The stored size is used only when both values are positive. A width of 0 makes it fall
        // back to the cover.
        if (width > 0 && height > 0) {
            return new int[] { width, height };
        }
        if (coverPath != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inJustDecodeBounds makes BitmapFactory read only the image's dimensions, without
            // loading its pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(coverPath, options);
            // A missing or undecodable cover leaves outWidth and outHeight non-positive, and the
            // method then returns null.
            if (options.outWidth > 0 && options.outHeight > 0) {
                return new int[] { options.outWidth, options.outHeight };
            }
        }
        return null;
    }

    public void fromJSON(JSONObject json, String jsonStr) {
        try {
            if (json == null) {
                json = new JSONObject(jsonStr);
            }
        } catch (JSONException e) {
            // A string that does not parse is ignored, leaving every field as it was.
            return;
        }
        // The null fallback makes missing keys come back as null rather than empty strings.
        localPath = json.optString("localPath", null);
        coverPath = json.optString("coverPath", null);
        duration = json.optLong("duration");
        width = json.optInt("width");
        height = json.optInt("height");
        videoId = json.optString("videoId", null);
        uploadToken = json.optString("uploadToken", null);
        uploadKey = json.optString("uploadKey", null);
        JSONObject map = json.optJSONObject("extras");
        // extras is rebuilt only when the JSON holds an object, so otherwise an earlier map stays.
        if (map != null) {
            extras = new HashMap<String, Object>();
            for (Iterator<String> keys = map.keys(); keys.hasNext();) {
                String name = keys.next();
                extras.put(name, map.opt(name));
            }
        }
    }

    public String toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("localPath", localPath);
            json.put("coverPath", coverPath);
            json.put("duration", duration);
            json.put("width", width);
            json.put("height", height);
            json.put("videoId", videoId);
            json.put("uploadToken", uploadToken);
            json.put("uploadKey", uploadKey);
            // A null extras map is left out, so reading the JSON back leaves extras unchanged
            // rather than empty.
            if (extras != null) {
                json.put("extras", new JSONObject(extras));
            }
        } catch (JSONException e) {
            // A failed put returns null in place of a JSON string.
            return null;
        }
        return json.toString();
    }
}

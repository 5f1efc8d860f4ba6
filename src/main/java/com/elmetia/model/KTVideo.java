package com.elmetia.model;

import java.util.ArrayList;

/**
 * A published video: where it plays from, its cover, length and how often it was played.
 */
public class KTVideo {

    /** One of the video's streams. */
    public static class VideoUrl {
        /**
         * A stream's frame size.
         */
        public String url;
        public int width;
        public int height;
    }

    public String videoId;
    public ArrayList<VideoUrl> urls = new ArrayList<VideoUrl>();
    /** A single file to play; when it is set, duration is in milliseconds, else in seconds. */
    public String simpleUrl;
    public String coverUrl;
    /**
     * Its unit depends on simpleUrl; see above.
     */
    public long duration;
    public long playCount;

    public String getCoverUrl() {
        return coverUrl;
    }

    /** The URL to play: the single file, else the first stream; null when there is none. */
    public String getPlayUrl() {
        if (simpleUrl != null && simpleUrl.length() > 0) {
            return simpleUrl;
        }
        // A null list and an empty one both give null; later streams are never chosen.
        return urls == null || urls.isEmpty() ? null : urls.get(0).url;
    }
}

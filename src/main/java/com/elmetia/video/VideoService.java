package com.elmetia.video;

/**
 * Where videos are uploaded: a path on the community server.
 */
public class VideoService {
    /**
     * The shared default uploads to "video/upload"; another path needs its own instance.
     */
    private static final VideoService DEFAULT = new VideoService("video/upload");

    public final String uploadPath;

    public VideoService(String uploadPath) {
        this.uploadPath = uploadPath;
    }

    public static VideoService getDefault() {
        return DEFAULT;
    }
}

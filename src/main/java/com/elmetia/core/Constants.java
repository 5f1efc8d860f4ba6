package com.elmetia.core;

public class Constants {
    /** Avatars are sent at most this many pixels on each side. */
    public static final int AVATAR_SIZE = 200;
    public static final int AVATAR_QUALITY = 80;
    /** Sides, in pixels, that images are asked for: reward icons, list images, collection covers, other images. */
    public static final int ICON_SIZE = 48;
    public static final int IMAGE_WIDTH = 320;
    public static final int IMAGE_HEIGHT = 320;
    public static final int COVER_IMAGE_SIZE = 480;
    public static final int DEFAULT_IMAGE_SIZE = 200;
    /** A list row shows at most this many images; a topic sends at most maxImageCount, as JPEG of this quality. */
    public static final int MAX_GRID_IMAGES = 9;
    public static final int maxImageCount = 9;
    public static final int jpegQuality = 80;
}

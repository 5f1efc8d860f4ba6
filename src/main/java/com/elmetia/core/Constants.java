package com.elmetia.core;

public class Constants {
    /** Avatars are sent at most this many pixels on each side. */
    public static final int AVATAR_SIZE = 200;
    public static final int AVATAR_QUALITY = 80;
}

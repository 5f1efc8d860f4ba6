package com.elmetia.media;

import com.kryptanium.util.bitmap.DisplayOptions;
import com.elmetia.sdk.R;

/**
 * How content images are shown by default: a placeholder while loading or when the load fails,
 * decoded no larger than the SDK's image size.
 */
public class ImageConfig {

    public static DisplayOptions defaultOptions() {
        // A new options object is built on every call.
        return new DisplayOptions(R.drawable.kt_image_placeholder, 0);
    }
}

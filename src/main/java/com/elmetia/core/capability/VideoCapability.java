package com.elmetia.core.capability;

import android.os.Build;

/**
 * Whether this device can play videos, and why not ("osVersion": the system is too old).
 */
public class VideoCapability {
    public boolean supported;
    public String reason;

    /** What this device can do now. */
    public VideoCapability getCapability() {
        // Each call gives a new instance, and the one it is called on is left as it was.
        VideoCapability capability = new VideoCapability();
        // VideoView plays http streams (HLS included) from Android 4.0 on.
        capability.supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
        // reason is null exactly when supported is true.
        capability.reason = capability.supported ? null : "osVersion";
        return capability;
    }
}

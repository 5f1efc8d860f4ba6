package com.elmetia.core.feature;

/**
 * A switch of a video feature: off unless the portal's flags turn it on.
 */
public class VideoFeature {
    /**
     * volatile, so a change made on one thread is seen on the others.
     */
    private volatile boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

package com.elmetia.core;

/**
 * Features told apart by bits (2048 screenshot sharing, 4096 the photo album in chat). All are on
 * by default; the portal's flags may set others.
 */
public class FeatureGate {
    public static volatile long features = ~0L;

    public static boolean isEnabled(long feature) {
        return (features & feature) == feature;
    }
}

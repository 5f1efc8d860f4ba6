package com.elmetia.model;

/**
 * The community's switches that the portal may control.
 */
public class FeatureFlags {
    private static boolean portalControlled;
    private static boolean enabled = true;

    public static boolean isPortalControlled() {
        return portalControlled;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}

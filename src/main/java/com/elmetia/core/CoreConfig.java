package com.elmetia.core;

/**
 * The SDK's settings: the game's id and key from its start, the community server's URL from the
 * manifest, and plain switches.
 */
public class CoreConfig {
    /** Set once the SDK has started. */
    public static boolean enabled;
    public static String appId;
    public static String appKey;
    public static String serverUrl;
    public static boolean notificationEnabled = true;
    /** The inbox opens on its own rather than in the community window. */
    public static boolean notificationStandalone;
    public static boolean loginEnabled = true;
    /** Whether a guest may use the inbox without logging in. */
    public static boolean allowGuest;
    public static boolean showClearAll = true;
    /** Whether a user may bind a phone or an email to the account. */
    public static boolean bindingEnabled = true;
    /** Whether a user must have a phone (or a verified email) before going on. */
    public static boolean profileRequired;
    /** Video topics (publishing and sharing videos), and the video signature tryout; off by default. */
    public static final com.elmetia.core.feature.VideoFeature videoFeature = new com.elmetia.core.feature.VideoFeature();
    public static final com.elmetia.core.feature.VideoFeature videoSignatureTryout = new com.elmetia.core.feature.VideoFeature();
    /** Whether this device plays videos. */
    public static final com.elmetia.core.capability.VideoCapability videoCapability = new com.elmetia.core.capability.VideoCapability();
}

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
    /** Whether a user must have a phone (or a verified email) before going on. */
    public static boolean profileRequired;
}

package com.elmetia.core;

public class FeatureSwitch {
    private static boolean emailRegistration;
    private static boolean emailBinding;
    private static int region;

    /** The region the game is published in: 0 China, 1 international. */
    public static int getRegion() {
        return region;
    }

    /** Whether users register by email rather than by phone. */
    public static boolean isEmailRegistration() {
        return emailRegistration;
    }

    /** Whether accounts are bound to an email rather than to a phone. */
    public static boolean isEmailBindingEnabled() {
        return emailBinding;
    }

    /** As the portal sets it. */
    public static void setEmailBindingEnabled(boolean enabled) {
        emailBinding = enabled;
    }
}

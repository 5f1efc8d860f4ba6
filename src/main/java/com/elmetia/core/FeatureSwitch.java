package com.elmetia.core;

public class FeatureSwitch {
    private static boolean emailRegistration;

    /** Whether users register by email rather than by phone. */
    public static boolean isEmailRegistration() {
        return emailRegistration;
    }
}

package com.elmetia.model;

/**
 * A user's account on a social network.
 */
public class SnsAccountInfo {
    public String platform;
}

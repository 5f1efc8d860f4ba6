package com.elmetia.model;

/**
 * A user's account on a social network.
 */
public class SnsAccountInfo {
    /**
     * The network the account belongs to.
     */
    public String platform;
    /** A phone number's country: its name, dialling code and ISO code (see CountryRepository). */
    public String name;
    public String dialCode;
    public String isoCode;
}

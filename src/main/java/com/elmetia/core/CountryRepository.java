package com.elmetia.core;

import android.content.Context;

import com.elmetia.model.SnsAccountInfo;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The countries a phone number may be from, with their dialling codes; names in the user's
 * language.
 */
public class CountryRepository {
    private static final String[] CODES = {
            "CN", "86", "HK", "852", "MO", "853", "TW", "886", "JP", "81", "KR", "82", "SG", "65",
            "MY", "60", "TH", "66", "VN", "84", "PH", "63", "ID", "62", "IN", "91", "AU", "61",
            "NZ", "64", "US", "1", "CA", "1", "GB", "44", "FR", "33", "DE", "49", "IT", "39",
            "ES", "34", "RU", "7", "BR", "55", "MX", "52",
    };

    public static ArrayList<SnsAccountInfo> getCountries(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        ArrayList<SnsAccountInfo> countries = new ArrayList<SnsAccountInfo>();
        for (int i = 0; i < CODES.length; i += 2) {
            SnsAccountInfo country = new SnsAccountInfo();
            country.isoCode = CODES[i];
            country.dialCode = CODES[i + 1];
            country.name = new Locale("", CODES[i]).getDisplayCountry(locale);
            countries.add(country);
        }
        return countries;
    }

    /** The country with that ISO code, or the first of the list when there is none. */
    public static SnsAccountInfo findByCountry(Context context, String isoCode) {
        ArrayList<SnsAccountInfo> countries = getCountries(context);
        for (SnsAccountInfo country : countries) {
            if (country.isoCode.equalsIgnoreCase(isoCode)) {
                return country;
            }
        }
        return countries.get(0);
    }
}

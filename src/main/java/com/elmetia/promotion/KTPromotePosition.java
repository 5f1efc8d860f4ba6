package com.elmetia.promotion;

/** A place in the SDK's pages where promotions can be shown, known by its id. */
public class KTPromotePosition {
    public final String id;

    KTPromotePosition(String id) {
        this.id = id;
    }
}

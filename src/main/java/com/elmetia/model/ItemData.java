package com.elmetia.model;

import com.elmetia.core.DataModel;

/** A row's model wrapping any value, found by its key. */
public class ItemData implements DataModel {
    /**
     * Set once at construction; any type, including null.
     */
    private final Object value;

    public ItemData(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Always null: rows of this model carry no key of their own.
     */
    public String getKey() {
        return null;
    }
}

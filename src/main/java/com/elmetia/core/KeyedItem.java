package com.elmetia.core;

/**
 * Something known by a key of its own.
 */
public interface KeyedItem {

    String getKey();
}

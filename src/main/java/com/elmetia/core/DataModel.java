package com.elmetia.core;

/**
 * The model a list row shows.
 */
public interface DataModel {
}

package com.elmetia.model;

/** A collection, as the pages that open one hand it on (the same thing as CollectionItem). */
public class CollectionModel extends CollectionItem {
}

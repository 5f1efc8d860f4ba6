package com.elmetia.model;

import java.util.ArrayList;

/** One page of a list the server answers: its items, and whether more follow. */
public class PageResult {
    public final ArrayList<Object> items = new ArrayList<Object>();
    public int total;
    public boolean hasMore;

    /**
     * Unchecked: the caller picks T, and an item of another type fails only when it is read as T.
     */
    @SuppressWarnings("unchecked")
    public <T> ArrayList<T> getItems() {
        return (ArrayList<T>) items;
    }
}

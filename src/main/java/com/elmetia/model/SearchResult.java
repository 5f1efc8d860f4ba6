package com.elmetia.model;

import java.util.ArrayList;

/** The titles of the topics that match a search, as records to suggest. */
public class SearchResult {
    /**
     * Starts empty, so it is never null unless replaced.
     */
    public ArrayList<HistoryRecord> records = new ArrayList<HistoryRecord>();
}

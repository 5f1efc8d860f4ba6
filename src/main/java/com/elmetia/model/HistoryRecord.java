package com.elmetia.model;

/** A searched keyword. */
public class HistoryRecord extends BaseModel {
    /**
     * The keyword as it was searched for.
     */
    public String keyword;
}

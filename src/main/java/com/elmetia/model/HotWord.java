package com.elmetia.model;

/** A keyword many users searched for, with how often. */
public class HotWord extends BaseModel {
    public String word;
    public int count;

    /**
     * The keyword alone, without its count.
     */
    public String getWord() {
        return word;
    }
}

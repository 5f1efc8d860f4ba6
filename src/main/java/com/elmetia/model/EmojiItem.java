package com.elmetia.model;

/** A key of the expression panel: an emoji's code, or "delete". */
public class EmojiItem {
    /**
     * The emoji's code, or what marks the delete key.
     */
    public String code;

    public EmojiItem(String code) {
        this.code = code;
    }
}

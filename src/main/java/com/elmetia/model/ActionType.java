package com.elmetia.model;

/** The actions on content the app reports to the server. */
public class ActionType {
    /**
     * The value reported when a topic is viewed.
     */
    public static final int viewTopic = 1;
}

package com.elmetia.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The community's switches that the portal may control.
 */
public class FeatureFlags {
    /** The game's name, as shares name it. */
    public static String appName = "";
    /** The topic categories, and the reasons a user may report content for, as the server sends them. */
    public static ArrayList<Category> categories = new ArrayList<Category>();
    public static ArrayList<ReportItem> reportTypes = new ArrayList<ReportItem>();

    /**
     * A topic category: the server's id and its shown name.
     */
    public static class Category {
        public int id;
        public String name;
    }

    /**
     * A report reason: its id and its shown name.
     */
    public static class ReportItem {
        public int id;
        public String name;
    }

    /** The video upload service's settings and options, as the server sends them. */
    public static HashMap<String, Object> videoUploadSettings = new HashMap<String, Object>();
    public static HashMap<String, Object> videoUploadOptions = new HashMap<String, Object>();

    /**
     * Read only through the getters below; portalControlled starts false and enabled starts true.
     */
    private static boolean portalControlled;
    private static boolean enabled = true;

    public static boolean isPortalControlled() {
        return portalControlled;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}

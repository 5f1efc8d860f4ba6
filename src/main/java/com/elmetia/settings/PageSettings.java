package com.elmetia.settings;

import java.util.ArrayList;
import java.util.List;

/** The settings a settings page lists, in order. */
public class PageSettings {
    private final ArrayList<DefaultSetting> settings = new ArrayList<DefaultSetting>();

    public void add(DefaultSetting setting) {
        settings.add(setting);
    }

    /**
     * The list itself, not a copy: changes made through it change this page's settings.
     */
    public List<DefaultSetting> getSettings() {
        return settings;
    }
}

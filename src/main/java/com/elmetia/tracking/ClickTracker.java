package com.elmetia.tracking;

import com.elmetia.login.LoginManager;
import com.elmetia.tools.Analytics;

/**
 * Records clicks on the SDK's entries, by id.
 */
public class ClickTracker {
    private static final ClickTracker INSTANCE = new ClickTracker();

    public static ClickTracker instance() {
        return INSTANCE;
    }

    /**
     * Recorded under "click:" plus the id, so id 7 gives "click:7", along with whether a user is
     * logged in.
     */
    public void track(int id) {
        Analytics.record("click:" + id, LoginManager.isLoggedIn());
    }
}

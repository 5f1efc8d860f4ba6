/*
 * Builds a vertical, padded layout for a video page. It adds the creator's nickname as a line of
 * text when the extras hold a UserProfile under "creator" that has a nickname. Subclasses add
 * their own views to the returned layout.
 */
package com.elmetia.video.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.model.UserProfile;

import java.util.HashMap;

/**
 * What a video page shows with a video of no topic: who made it (the extra "creator").
 */
public class DefaultVideoLayer {

    public View createView(Context context, HashMap<String, Object> extra) {
        LinearLayout layer = new LinearLayout(context);
        layer.setOrientation(LinearLayout.VERTICAL);
        // The padding is 8 density-independent pixels, so at density 2.0 it is 16 pixels.
        int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
        layer.setPadding(padding, padding, padding, padding);
        Object creator = extra == null ? null : extra.get("creator");
        if (creator instanceof UserProfile && ((UserProfile) creator).nickname != null) {
            TextView name = new TextView(context);
            name.setText(((UserProfile) creator).nickname);
            layer.addView(name);
        }
        return layer;
    }
}

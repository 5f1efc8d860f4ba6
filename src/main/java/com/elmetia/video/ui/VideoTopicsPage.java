package com.elmetia.video.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.List;

/**
 * A video topic's page: plays the video of the extra "KTVideo" and shows under it the views of the
 * extra "layers" (DefaultVideoLayer or TopicVideoLayer: who posted it, and the topic's text).
 */
public class VideoTopicsPage extends VideoPlayerPage {

    public VideoTopicsPage(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);
    }

    @Override
    protected View createContentView(Context context) {
        // The parent's column already holds the video frame; the layers are appended below it.
        LinearLayout column = (LinearLayout) super.createContentView(context);
        HashMap<String, Object> extra = getExtraParams();
        Object layers = extra == null ? null : extra.get("layers");
        // A non-List value and entries that are not layers are ignored. Each layer receives the
        // whole extra map.
        if (layers instanceof List) {
            for (Object layer : (List<?>) layers) {
                if (layer instanceof DefaultVideoLayer) {
                    column.addView(((DefaultVideoLayer) layer).createView(context, extra),
                            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
        }
        return column;
    }
}

package com.elmetia.video.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.model.TopicItem;

import java.util.HashMap;

/**
 * What a video page shows with a video topic: who posted it and the topic's text.
 */
public class TopicVideoLayer extends DefaultVideoLayer {
    private final TopicItem topic;

    public TopicVideoLayer(TopicItem topic) {
        this.topic = topic;
    }

    @Override
    public View createView(Context context, HashMap<String, Object> extra) {
        // The cast holds because DefaultVideoLayer.createView builds a LinearLayout. The creator's
        // name, if any, comes before the text.
        LinearLayout layer = (LinearLayout) super.createView(context, extra);
        TextView text = new TextView(context);
        // Null or empty content falls back to the topic's summary.
        text.setText(topic.content == null || topic.content.isEmpty() ? topic.getSummary() : topic.content);
        layer.addView(text);
        return layer;
    }
}

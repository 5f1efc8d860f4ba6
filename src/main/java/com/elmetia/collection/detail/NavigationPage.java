package com.elmetia.collection.detail;

import android.content.Context;
import android.content.Intent;

import com.elmetia.topic.api.ContentApi;
import com.kryptanium.net.KTNetRequestAdapter;

import java.util.HashMap;

/** The video topics of every category (the video tab). */
public class NavigationPage extends AllTopicsPage {

    public NavigationPage(Context context, Intent data, HashMap<String, Object> viewModels) {
        super(context, data, viewModels);
    }

    @Override
    protected int requestPage(int offset, int limit, KTNetRequestAdapter adapter) {
        return ContentApi.getFilteredTopics(categoryId, "video", offset, limit, adapter);
    }
}

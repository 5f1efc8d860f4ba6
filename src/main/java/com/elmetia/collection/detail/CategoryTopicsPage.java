package com.elmetia.collection.detail;

import android.content.Context;
import android.content.Intent;

import com.elmetia.topic.api.ContentApi;
import com.kryptanium.net.KTNetRequestAdapter;

import java.util.HashMap;

/** The highlighted topics of the intent's "category_id" (the recommended tab). */
public class CategoryTopicsPage extends AllTopicsPage {

    public CategoryTopicsPage(Context context, Intent data, HashMap<String, Object> viewModels) {
        super(context, data, viewModels);
    }

    @Override
    protected int requestPage(int offset, int limit, KTNetRequestAdapter adapter) {
        return ContentApi.getFilteredTopics(categoryId, "highlighted", offset, limit, adapter);
    }
}

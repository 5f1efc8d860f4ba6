package com.elmetia.collection.detail;

import android.content.Context;
import android.content.Intent;

import com.elmetia.topic.api.ContentApi;
import com.kryptanium.net.KTNetRequestAdapter;

import java.util.HashMap;

/** The topics whose title or content holds the intent's "keyword". */
public class SearchResultPage extends AllTopicsPage {

    private final String keyword;

    public SearchResultPage(Context context, Intent data, HashMap<String, Object> viewModels) {
        super(context, data, viewModels);
        keyword = data.getStringExtra("keyword");
    }

    @Override
    protected int requestPage(int offset, int limit, KTNetRequestAdapter adapter) {
        return ContentApi.getSearchedTopics(keyword, offset, limit, adapter);
    }
}

package com.elmetia.collection.detail;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elmetia.core.base.HeaderFactory;

import com.elmetia.topic.api.ContentApi;
import com.kryptanium.net.KTNetRequestAdapter;

import java.util.HashMap;

/** The topics whose title or content holds the intent's "keyword", under a bar with the keyword and Back. */
public class SearchResultPage extends AllTopicsPage {

    private final String keyword;

    public SearchResultPage(Context context, Intent data, HashMap<String, Object> viewModels) {
        super(context, data, viewModels);
        keyword = data.getStringExtra("keyword");
    }

    @Override
    protected View createTitleBar(Context context) {
        HeaderFactory.ViewConfig config = new HeaderFactory.ViewConfig();
        config.title = getIntent().getStringExtra("keyword");
        config.showBackButton = true;
        return HeaderFactory.create(context, this, config);
    }

    @Override
    protected int requestPage(int offset, int limit, KTNetRequestAdapter adapter) {
        return ContentApi.getSearchedTopics(keyword, offset, limit, adapter);
    }
}

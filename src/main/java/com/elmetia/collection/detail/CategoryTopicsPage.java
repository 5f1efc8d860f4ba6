package com.elmetia.collection.detail;

import android.content.Context;
import android.content.Intent;

import com.elmetia.core.ChatItem;
import com.elmetia.item.CollectionItem;
import com.elmetia.model.CollectionModel;
import com.elmetia.model.PageResult;
import com.elmetia.topic.api.ContentApi;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestAdapter;

import java.util.HashMap;

/**
 * The highlighted topics of the intent's "category_id" (the recommended tab), under the server's
 * collections: its first page starts with a row per collection, and a tap on one opens it.
 */
public class CategoryTopicsPage extends AllTopicsPage {
    /** The collection rows at the head of the list, which the topics' offset leaves out. */
    private int collectionCount;

    public CategoryTopicsPage(Context context, Intent data, HashMap<String, Object> viewModels) {
        super(context, data, viewModels);
    }

    @Override
    protected int requestPage(final int offset, final int limit, final KTNetRequestAdapter adapter) {
        if (offset > 0) {
            return ContentApi.getFilteredTopics(categoryId, "highlighted", offset - collectionCount, limit, adapter);
        }
        return ContentApi.getCollections(new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, final Object collections,
                    Object error) {
                addRequest(ContentApi.getFilteredTopics(categoryId, "highlighted", 0, limit, new KTNetRequestAdapter() {
                    @Override
                    public void onNetRequestComplete(KTNetRequest request, boolean ok, Object result, Object error) {
                        collectionCount = 0;
                        if (ok && collections != null) {
                            collectionCount = ((PageResult) collections).items.size();
                            ((PageResult) result).items.addAll(0, ((PageResult) collections).items);
                        }
                        adapter.onNetRequestComplete(request, ok, result, error);
                    }
                }));
            }
        });
    }

    @Override
    protected ChatItem createAdapter(Object model) {
        if (model instanceof CollectionModel) {
            return new CollectionItem(this, (CollectionModel) model);
        }
        return super.createAdapter(model);
    }

    @Override
    public void onItemAction(ChatItem item, int action, Object data) {
        if (action == 1 && data instanceof CollectionModel) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("model", data);
            params.put("source", "recommended");
            openPage(getContext(), new CollectionsDetailsController(getContext(), null, params));
            return;
        }
        super.onItemAction(item, action, data);
    }
}

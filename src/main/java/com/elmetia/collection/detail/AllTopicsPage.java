package com.elmetia.collection.detail;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elmetia.core.ChatAdapter;
import com.elmetia.core.ChatItem;
import com.elmetia.item.TopicChatItem;
import com.elmetia.model.PageResult;
import com.elmetia.model.TopicItem;
import com.elmetia.topic.TopicDraftListProvider;
import com.elmetia.topic.api.ContentApi;
import com.kryptanium.event.Event;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestAdapter;

import java.util.Arrays;
import java.util.HashMap;

/**
 * The topics of the intent's "category_id" (0: every category), newest first, a page at a time.
 * The other topic lists differ from it only in what requestPage asks the server for.
 */
public class AllTopicsPage extends TopicListPage {

    protected final int categoryId;
    /** The rows of drafts being sent (TopicDraftListProvider) at the top of the all-topics list. */
    private int draftRows;

    public AllTopicsPage(Context context, Intent data, HashMap<String, Object> viewModels) {
        super(context, data, viewModels);
        categoryId = data.getIntExtra("category_id", 0);
    }

    @Override
    protected void configure(ControllerConfig config) {
        super.configure(config);
        config.refreshable = true;
    }

    @Override
    protected void initViews(Context context, View rootView) {
        super.initViews(context, rootView);
        showLoading();
        reloadData();
    }

    @Override
    protected String[] getEventNames() {
        String[] names = super.getEventNames();
        String[] all = Arrays.copyOf(names, names.length + 1);
        all[names.length] = "kt.topiclistdisplaymodechange";
        return all;
    }

    /** A new read mode redraws the rows in it. */
    @Override
    public void onEvent(Event event) {
        super.onEvent(event);
        if (event.is("kt.topiclistdisplaymodechange")) {
            ChatAdapter.from(getListView()).notifyChanged();
        }
    }

    @Override
    public void onPullRefresh() {
        super.onPullRefresh();
        reloadData();
    }

    @Override
    protected ChatItem createAdapter(Object model) {
        return new TopicChatItem(this, (TopicItem) model);
    }

    /** The all-topics list (not its subclasses) shows the drafts being sent above the topics. */
    @Override
    protected void setItems(java.util.List<?> models, int at) {
        super.setItems(models, at);
        if (at == 0 && getClass() == AllTopicsPage.class && getListView() != null) {
            java.util.ArrayList<ChatItem> rows = new java.util.ArrayList<ChatItem>(
                    TopicDraftListProvider.getInstance().getItems(getListView()));
            draftRows = rows.size();
            rows.addAll(com.elmetia.core.ChatAdapter.from(getListView()).getItems());
            getListView().setAdapter(new com.elmetia.core.ChatAdapter(getContext(), getListView(), rows));
        }
    }

    @Override
    public void onDestroy(Context context) {
        if (getClass() == AllTopicsPage.class) {
            TopicDraftListProvider.getInstance().onDetach();
        }
        super.onDestroy(context);
    }

    /** Asks for one page of the list's topics; the adapter gets a PageResult of TopicItems. */
    protected int requestPage(int offset, int limit, KTNetRequestAdapter adapter) {
        return ContentApi.getTopics(categoryId, offset, limit, adapter);
    }

    @Override
    protected void onPageLoad() {
        final int offset = getOffset();
        final int limit = getPageSize();
        addRequest(requestPage(offset == 0 ? 0 : offset - draftRows, limit, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
                if (isDestroyed()) {
                    return;
                }
                hideLoading();
                if (getRefreshView() != null) {
                    getRefreshView().onRefreshComplete();
                }
                if (success) {
                    setItems(((PageResult) result).items, offset);
                    updateLoadState(result, false, limit);
                    notifyLoadSucceeded();
                } else {
                    updateLoadState(null, true, limit);
                    notifyLoadFailed();
                }
            }
        }));
    }
}

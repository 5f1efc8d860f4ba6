/*
 * Search entry page that shows popular keywords and this device's search history, and opens result
 * pages. initViews loads the history from SearchHistory, attaches the history list with a footer
 * clear button, and calls onPageLoad; when the hot-keyword request succeeds, the grid is filled
 * and the history is listed newest first. The title bar's input drives a suggestions popup, and
 * the IME search action, a chosen suggestion, or a tapped hot-word or history entry each set the
 * shared keyword field and call openSearchResults. openSearchResults saves the keyword to history
 * and opens SearchResultPage. onHide sets pendingRefresh and onShow consumes it, reloading history
 * and hot words so that newly saved keywords appear on return.
 */
package com.elmetia.collection.detail;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestAdapter;
import com.elmetia.core.AppContextHolder;
import com.elmetia.core.ChatAdapter;
import com.elmetia.core.ChatItem;
import com.elmetia.core.base.BaseChatPage;
import com.elmetia.core.base.ClickListener;
import com.elmetia.core.base.ClickableListener;
import com.elmetia.core.base.HeaderFactory;
import com.elmetia.item.HistoryEntry;
import com.elmetia.item.HotKeywordEntry;
import com.elmetia.model.ContentItem;
import com.elmetia.model.HistoryRecord;
import com.elmetia.model.HotWord;
import com.elmetia.model.PageResult;
import com.elmetia.open.KTError;
import com.elmetia.sdk.R;
import com.elmetia.tools.EventTracker;
import com.elmetia.topic.api.ContentApi;
import com.elmetia.widget.AlertDialogBuilder;
import com.elmetia.widget.menu.PopupMenu;

import java.util.ArrayList;

public class SearchTopicPage extends BaseChatPage implements ClickableListener {
    /** 热门搜索列表 */
    private GridView hotGridView;
    /** “热搜”标题 */
    private TextView hotTitle;
    /** 历史记录的break */
    private TextView historyDivider;
    /** 清除历史记录按钮 */
    private TextView clearButton;
    /** 是否需要刷新 */
    private boolean pendingRefresh;
    /** 选中联想词后替换输入时，跳过一次搜索联想 */
    private boolean skipSuggestions;
    /** 用户输入的查询关键词 */
    private String keyword;
    /**
     * Looked up only so it can be hidden when the layout contains it.
     */
    private TextView addButton;
    /** 历史数据 */
    private ArrayList<HistoryRecord> historyItems;
    /**
     * Only showSearchItems writes it, and always to false, so onPullRefresh takes the loadNextPage
     * branch.
     */
    private boolean hotListLoaded;
    /**
     * Starts with no items. showSearchItems later attaches a new adapter to the list, so after
     * that this field no longer refers to the list's adapter; clearHistory fetches the current one
     * through ChatAdapter.from.
     */
    ChatAdapter adapter;
    /**
     * The same list object given to the adapter in showSearchItems; clearHistory empties it in
     * place so that the adapter shows nothing after notifyChanged.
     */
    private ArrayList<ChatItem> currentItems;
    private ListView searchListView;

    public SearchTopicPage(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    protected void configure(ControllerConfig config) {
        super.configure(config);
        config.layoutId = R.layout.kryptanium_search_layout;
        config.pageName = "topic_search";
        config.showTitleBar = true;
    }

    @Override
    protected void initViews(Context context, View root) {
        super.initViews(context, root);
        // The page must be hosted in an Activity, because the footer is inflated through its
        // layout inflater.
        final Activity activity = (Activity) getContext();
        addButton = (TextView) root
                .findViewById(R.id.kryptanium_topic_addbutton);
        if (addButton != null) {
            addButton.setVisibility(View.GONE);
        }
        hotTitle = (TextView) root.findViewById(R.id.kryptanium_search_hot);
        hotGridView = (GridView) root
                .findViewById(R.id.kryptanium_search_hot_gridview);
        historyDivider = (TextView) root
                .findViewById(R.id.kryptanium_topic_search_div);
        historyDivider.setVisibility(View.INVISIBLE);

        searchListView = (ListView) getContentView().findViewById(
                R.id.kryptanium_topic_search_listview);

        // Loaded before the list is set up because its size decides whether the divider or the
        // clear button is shown; the size check below needs a non-null list.
        historyItems = SearchHistory.loadSearches(context);

        // No rows appear until the hot-keyword request succeeds and showSearchItems attaches the
        // history entries.
        adapter = new ChatAdapter(context, searchListView, null);
        View footerView = activity.getLayoutInflater().inflate(
                R.layout.kryptanium_search_footerview, null);
        clearButton = (TextView) footerView
                .findViewById(R.id.kryptanium_search_clear_button);
        clearButton.setText(R.string.kt_clear_search_history);
        clearButton.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View view) {
                confirmClearHistory(context);
            }
        });
        // Added before setAdapter, which older ListView versions require for footers.
        searchListView.addFooterView(footerView);
        // With saved history the divider is shown; without it the clear button is made INVISIBLE,
        // so it still takes up its space.
        if (historyItems.size() > 0) {
            historyDivider.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.INVISIBLE);
        }
        searchListView.setAdapter(adapter);
        // The loading state set here is ended by hideLoading in the request callback on either
        // outcome.
        showLoading();
        onPageLoad();
    }

    @Override
    protected View createTitleBar(Context context) {
        HeaderFactory.ViewConfig config = new HeaderFactory.ViewConfig();
        config.showBackButton = true;
        config.textWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable what) {
                // Only non-empty input updates keyword, trimmed; emptying the field keeps the
                // previous keyword. For example, typing "  cat " stores "cat".
                String input = what.toString();
                if (!TextUtils.isEmpty(input)) {
                    keyword = input.trim();
                }
                // Choosing a suggestion sets skipSuggestions and then calls what.replace, which
                // re-enters this watcher synchronously. That inner call sees the flag, skips the
                // popup, and resets the flag below, so the popup does not reopen for the inserted
                // word.
                if (!skipSuggestions) {
                    TopicActionHelper.showTopicSuggestions(getAnchorView(), SearchTopicPage.this, input,
                            new PopupMenu.PopupMenuListener() {
                                @Override
                                public void onMenuItemClick(PopupMenu menu, MenuItem item) {
                                    skipSuggestions = true;
                                    String word = (String) item.getTitle();
                                    what.replace(0, what.length(), word);
                                    // Set directly to the untrimmed suggestion so
                                    // openSearchResults uses exactly the chosen word.
                                    keyword = word;
                                    openSearchResults();
                                }

                                @Override
                                public void onDismiss(PopupMenu menu) {
                                }
                            });
                }
                skipSuggestions = false;
            }

        };
        // Tapping the input focuses it and raises the soft keyboard.
        config.inputClickListener = new ClickListener() {
            @Override
            public void onClicked(View view) {
                view.requestFocus();
                showSoftInput(view);
            }
        };
        config.editorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                // Both the unspecified and the search action start a search.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_UNSPECIFIED:
                    case EditorInfo.IME_ACTION_SEARCH:
                        // This local value shadows the field and is only checked for emptiness;
                        // openSearchResults reads the field that the text watcher keeps up to
                        // date.
                        String keyword = v.getText().toString().trim();
                        if (!TextUtils.isEmpty(keyword)) {
                            openSearchResults();
                        }
                        break;
                }
                // Returning false leaves the default editor handling in place.
                return false;
            }
        };
        return HeaderFactory.create(context, this, config);
    }

    /**
     * 跳转到搜索结果.
     */
    public void openSearchResults() {
        // The keyword is saved to history before navigating, and pendingRefresh then makes the
        // list show it when this page returns.
        HistoryRecord record = new HistoryRecord();
        record.keyword = keyword;
        SearchHistory.saveSearch(getContext(), record);
        Intent intent = new Intent();
        intent.putExtra("keyword", keyword);
        SearchResultPage resultPage = new SearchResultPage(
                AppContextHolder.getContext(), intent, null);
        openPage(AppContextHolder.getContext(), resultPage);
    }

    @Override
    protected void onPageLoad() {
        // 请求热门搜索
        addRequest(ContentApi.loadHotKeywords("",
                new KTNetRequestAdapter() {
                    @Override
                    public void onNetRequestComplete(KTNetRequest req,
                            boolean success, Object response, Object failure) {
                        hideLoading();
                        if (success) {
                            // The response is taken as a PageResult, and populateHotWords then
                            // casts each item to HotWord.
                            ArrayList<ContentItem> items = ((PageResult) response)
                                    .getItems();
                            showHotWords(items);
                            // 历史记录列表
                            showSearchItems(buildHistoryItems(historyItems));
                            showContent();
                        } else {
                            KTError error = (KTError) failure;
                            EventTracker.track(error.description);
                            showError();
                        }
                    }
                }));
    }

    @Override
    public void onShow(Context context) {
        super.onShow(context);
        // pendingRefresh is false on the first show, so initial loading comes only from initViews;
        // later shows after onHide reload the history.
        if (pendingRefresh) {
            pendingRefresh = false;
            historyItems = SearchHistory.loadSearches(context);
            // Only the clear button is restored here; historyDivider keeps the visibility it got
            // in initViews.
            if (historyItems != null && historyItems.size() > 0) {
                if (!clearButton.isShown()) {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
            // Unlike initViews, no showLoading is called before this reload.
            onPageLoad();
        }
    }

    @Override
    public void onHide(Context context) {
        super.onHide(context);
        pendingRefresh = true;
    }

    @Override
    public void onDestroy(Context context) {
        // Drops the list reference and detaches the grid adapter before the base teardown.
        currentItems = null;
        if (hotGridView != null) {
            hotGridView.setAdapter(null);
            hotGridView = null;
        }
        super.onDestroy(context);
    }

    /**
     * 处理热门搜索结果，没有结果时隐藏热搜区域
     */
    private void showHotWords(ArrayList<ContentItem> items) {
        // An empty result hides both the title and the grid as GONE, so they take no space.
        if (items.size() > 0) {
            hotTitle.setVisibility(View.VISIBLE);
            hotGridView.setVisibility(View.VISIBLE);
            populateHotWords(items);
        } else {
            hotTitle.setVisibility(View.GONE);
            hotGridView.setVisibility(View.GONE);
        }
    }

    private void confirmClearHistory(Context context) {
        Activity activity = (Activity) context;
        AlertDialogBuilder builder;
        builder = new AlertDialogBuilder(activity,
                R.layout.kryptanium_dialog);
        builder.setMessage(activity
                .getString(R.string.kt_confirm_clear_search));
        builder.setNegativeButton(activity.getString(R.string.kt_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        // Confirming clears both the shown entries and the stored history, then hides the clear
        // button again.
        builder.setPositiveButton(activity.getString(R.string.kt_confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearHistory();
                        clearButton.setVisibility(View.INVISIBLE);
                    }
                });
        builder.show();
    }

    private void populateHotWords(ArrayList<ContentItem> items) {
        // A null list counts as zero items; words then stays null and the grid gets an adapter
        // with no items.
        int count = items == null ? 0 : items.size();
        ArrayList<ChatItem> words = null;
        if (count > 0) {
            words = new ArrayList<ChatItem>();
            for (int i = 0; i < count; i++) {
                // Each entry carries its word and its index i, so the first of three words gets
                // index 0 and the last gets index 2.
                String text = ((HotWord) items.get(i)).getWord();
                HotKeywordEntry chatItem = new HotKeywordEntry(this,
                        text, i);
                words.add(chatItem);
            }
        }
        // Hot words are always laid out in two columns.
        hotGridView.setNumColumns(2);
        ChatAdapter adapter = new ChatAdapter(getContext(),
                hotGridView, words);
        hotGridView.setAdapter(adapter);
    }

    // ----keyword list-------------------------------------------------------
    // history entries in reverse order
    private ArrayList<ChatItem> buildHistoryItems(ArrayList<HistoryRecord> items) {
        // Walks from the last record back to the first, so records [a, b, c] become entries c, b,
        // a and the newest search comes first. A null list gives count -1 after the decrement, so
        // the loop is skipped and an empty list is returned.
        int count = items == null ? 0 : items.size();
        ArrayList<ChatItem> chatItems = new ArrayList<ChatItem>();
        count--;
        for (int i = count; i >= 0; i--) {
            ChatItem chatItem = new HistoryEntry(this, items.get(i).keyword);
            chatItems.add(chatItem);
        }
        return chatItems;
    }

    private void showSearchItems(ArrayList<ChatItem> items) {
        // Each call attaches a fresh adapter built on items and remembers items in currentItems
        // for clearHistory.
        hotListLoaded = false;
        ListView view = (ListView) getContentView().findViewById(
                R.id.kryptanium_topic_search_listview);
        currentItems = items;
        ChatAdapter adapter = new ChatAdapter(getContext(), view,
                currentItems);
        view.setAdapter(adapter);
        adapter.notifyChanged();
    }

    // ----历史记录列表-------------------------------------------------------
    private void clearHistory() {
        // Gets the adapter currently attached to the list, which is the one built in
        // showSearchItems around currentItems.
        ChatAdapter adapter = ChatAdapter.from(searchListView);
        // Emptying the adapter's own list and then calling notifyChanged clears the rows without
        // building a new adapter; if the hot-keyword request never succeeded, currentItems is null
        // and nothing is removed.
        clearItems(currentItems);
        SearchHistory.clearSearches(getContext());
        adapter.notifyChanged();
    }

    /**
     * Removes from the end toward the start, so a list of three removes indexes 2, 1 and 0; a null
     * list does nothing.
     */
    private void clearItems(ArrayList<ChatItem> items) {
        int count = items == null ? 0 : items.size();
        count--;
        for (int i = count; i >= 0; i--) {
            items.remove(i);
        }
    }

    @Override
    public void onBack(Context context) {
        goBack(context);
    }

    @Override
    public void onPullRefresh() {
        super.onPullRefresh();
        // 上拉刷新则一直加载
        if (!hotListLoaded) {
            loadNextPage();
        } else {
            getRefreshView().onRefreshComplete();
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected int[] getClickIds() {
        // Returning null routes no view clicks to onClick, which is empty anyway.
        return null;
    }

    @Override
    public void onItemAction(ChatItem item, int action, Object data) {
        switch (action) {
            // Actions 1 and 2 from the list entries both use the string form of data as the
            // keyword and then open the results.
            case 1:
            case 2: {
                keyword = data.toString();
                openSearchResults();
                break;
            }
        }
    }

    @Override
    public int[] getListIds() {
        // The search list view is the only list id reported to the base page.
        return new int[] { R.id.kryptanium_topic_search_listview };
    }

    @Override
    protected ListView getListView() {
        return null;
    }
}

package com.elmetia.core.base;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.core.ChatAdapter;
import com.elmetia.core.ChatItem;
import com.elmetia.fragment.BaseFragment;
import com.elmetia.sdk.R;
import com.elmetia.widget.ExpressionPanel;
import com.elmetia.widget.PullRefreshView;
import com.kryptanium.event.Event;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.KeyboardUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A page with a list that loads page by page: the lists named by getListIds (or bound with
 * bindListView) load their next page in onPageLoad when scrolled to the end, reload from the first
 * page when pulled down (onPullRefresh), and show the texts of getEmptyTextIds under the rows when
 * no more (or no) rows come. A page reports each load's end with updateLoadState. As a list scrolls
 * it posts kt.scrollup and kt.scrolldown when its direction changes, and kt.scrolltop (false when
 * it leaves its top, true when it is back).
 */
public abstract class BaseChatPage extends BaseFragment {
    /** Whether the page's long text was expanded. */
    public boolean expanded;
    private final ArrayList<ListView> lists = new ArrayList<ListView>();
    private PullRefreshView refreshView;
    private TextView footerText;
    private ExpressionPanel inputView;
    private int offset;
    private boolean hasMore = true;
    private boolean loading;
    private boolean loadedOnce;
    private boolean atTop = true;

    public BaseChatPage(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);
    }

    public BaseChatPage(Context context, Intent intent) {
        super(context, intent, null);
    }

    @Override
    protected void initViews(Context context, View view) {
        super.initViews(context, view);
        int[] ids = getListIds();
        if (ids != null) {
            for (int id : ids) {
                View list = view.findViewById(id);
                if (list instanceof ListView) {
                    bindListView((ListView) list);
                }
            }
        }
    }

    /** The ids of the page's lists, bound when its views are made. */
    public int[] getListIds() {
        return null;
    }

    /** The page's list. */
    protected ListView getListView() {
        return lists.isEmpty() ? null : lists.get(0);
    }

    /** The texts under the rows: {no more rows, no rows at all}. */
    protected int[] getEmptyTextIds() {
        return null;
    }

    /** Whether the list loads more rows at its end. */
    protected boolean canLoadMore() {
        return true;
    }

    /** Loads the page at getOffset; ends with updateLoadState. */
    protected void onPageLoad() {
    }

    /** Makes the list load its next page at its end and reload when pulled down. */
    public void bindListView(final ListView listView) {
        if (listView == null || lists.contains(listView)) {
            return;
        }
        lists.add(listView);
        ViewParent parent = listView.getParent();
        if (parent instanceof PullRefreshView) {
            refreshView = (PullRefreshView) parent;
        } else if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            int index = group.indexOfChild(listView);
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            group.removeView(listView);
            refreshView = new PullRefreshView(getContext());
            refreshView.addView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            group.addView(refreshView, index, params);
        }
        if (refreshView != null) {
            refreshView.setEnabled(getPageConfig().refreshable && isEnabled());
            refreshView.setListener(new PullRefreshView.Listener() {

                @Override
                public void onRefresh(PullRefreshView view) {
                    onPullRefresh();
                }
            });
        }
        if (getEmptyTextIds() != null && footerText == null) {
            footerText = new TextView(getContext());
            footerText.setId(R.id.kt_list_footer_text);
            footerText.setGravity(Gravity.CENTER);
            footerText.setPadding(0, 20, 0, 20);
            footerText.setVisibility(View.GONE);
            listView.addFooterView(footerText, null, false);
        }
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int lastFirst;
            private int lastTop;
            /** 1 while the rows move up, -1 while they move down, 0 before the first move. */
            private int direction;

            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                ChatAdapter adapter = ChatAdapter.from(listView);
                if (adapter != null) {
                    adapter.setExpanded(state == SCROLL_STATE_FLING);
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                View row = view.getChildAt(0);
                int top = row == null ? 0 : row.getTop();
                if (first != lastFirst || top != lastTop) {
                    int moved = first > lastFirst || first == lastFirst && top < lastTop ? 1 : -1;
                    lastFirst = first;
                    lastTop = top;
                    if (moved != direction) {
                        direction = moved;
                        NotificationCenter.post(moved > 0 ? "kt.scrollup" : "kt.scrolldown");
                    }
                }
                boolean nowAtTop = first == 0 && top >= view.getPaddingTop();
                if (nowAtTop != atTop) {
                    atTop = nowAtTop;
                    postAtTop();
                }
                if (total > 0 && first + visible >= total && loadedOnce) {
                    loadNextPage();
                }
            }
        });
    }

    private void postAtTop() {
        Event event = new Event("kt.scrolltop");
        event.data = atTop;
        NotificationCenter.post(event);
    }

    private void unbindLists() {
        for (ListView list : lists) {
            list.setOnScrollListener(null);
        }
    }

    /** The pull-down view around the page's list. */
    public PullRefreshView getRefreshView() {
        if (refreshView == null) {
            refreshView = (PullRefreshView) getContentView().findViewById(R.id.kryptanium_pull_refresh_viewgroup);
        }
        return refreshView;
    }

    /** The list was pulled down: paging starts again from the first page. */
    @Override
    public void onPullRefresh() {
        offset = 0;
        hasMore = true;
    }

    /** A tap on the error state loads the list again. */
    @Override
    protected void onReload(Context context) {
        super.onReload(context);
        reloadData();
    }

    /** Loads the list again from its first page. */
    protected void reloadData() {
        offset = 0;
        hasMore = true;
        loading = true;
        onPageLoad();
    }

    /** Loads the next page when there is one and no load is under way. */
    public void loadNextPage() {
        if (hasMore && !loading && canLoadMore()) {
            loading = true;
            onPageLoad();
        }
    }

    /** Empties the list; paging starts again from the first page. */
    protected void clearList() {
        offset = 0;
        hasMore = true;
        ListView list = getListView();
        if (list != null) {
            list.setAdapter(new ChatAdapter(getContext(), list, null));
        }
        if (footerText != null) {
            footerText.setVisibility(View.GONE);
        }
    }

    public int getOffset() {
        return offset;
    }

    public int getPageSize() {
        return getPageConfig().pageSize;
    }

    /** The index of the page to load, counted from the config's startPage. */
    public int getPageIndex() {
        return getPageConfig().startPage + offset / Math.max(1, getPageSize());
    }

    /** Whether the page index (or the offset, counted from 0) is the first page's. */
    public boolean isFirstPage(int index) {
        return index <= getPageConfig().startPage;
    }

    /** The row for a model, for setItems. */
    protected ChatItem createAdapter(Object model) {
        return null;
    }

    /** Shows the rows of the models loaded at the offset: a first page replaces the list. */
    protected void setItems(List<?> models, int at) {
        ListView list = getListView();
        if (list == null) {
            return;
        }
        ArrayList<ChatItem> rows = new ArrayList<ChatItem>();
        if (models != null) {
            for (Object model : models) {
                ChatItem row = createAdapter(model);
                if (row != null) {
                    rows.add(row);
                }
            }
        }
        ChatAdapter adapter = ChatAdapter.from(list);
        if (at == 0 || adapter == null) {
            list.setAdapter(new ChatAdapter(getContext(), list, rows));
        } else {
            adapter.appendItems(rows);
        }
    }

    public void notifyLoadSucceeded() {
        showContent();
    }

    /** A failed load shows the error state when the list has no rows. */
    public void notifyLoadFailed() {
        ChatAdapter adapter = ChatAdapter.from(getListView());
        if (adapter == null || adapter.getCount() == 0) {
            showError();
        }
    }

    /**
     * Ends a load: after a good one the offset moves past the list's rows, and a page shorter
     * than pageSize means no more pages; the footer then tells that there are no more (or no) rows.
     */
    public void updateLoadState(Object result, boolean failed, int pageSize) {
        loading = false;
        if (failed) {
            return;
        }
        loadedOnce = true;
        ChatAdapter adapter = ChatAdapter.from(getListView());
        int count = adapter == null ? 0 : adapter.getCount();
        hasMore = count - offset >= pageSize && pageSize > 0;
        offset = count;
        int[] texts = getEmptyTextIds();
        if (footerText != null && texts != null && texts.length > 1) {
            int text = count == 0 ? texts[1] : texts[0];
            if (!hasMore && text != 0) {
                footerText.setText(text);
                footerText.setVisibility(View.VISIBLE);
            } else {
                footerText.setVisibility(View.GONE);
            }
        }
    }

    /** The panel of the page's text input. */
    public void setInputView(ExpressionPanel panel) {
        inputView = panel;
        if (this instanceof ClickableListener) {
            panel.setItemListener((ClickableListener) this);
        }
    }

    /**
     * A page that names no list but has its own (getListView) gets that one bound when it shows.
     * Back in front, the page posts its list's position, so the tabs above it follow that list.
     */
    @Override
    public void onShow(Context context) {
        super.onShow(context);
        if (lists.isEmpty()) {
            bindListView(getListView());
        }
        postAtTop();
    }

    @Override
    public void onHide(Context context) {
        super.onHide(context);
        if (inputView != null) {
            KeyboardUtils.hideKeyboard(inputView.getView());
        }
    }

    @Override
    public void onDestroy(Context context) {
        unbindLists();
        super.onDestroy(context);
    }
}

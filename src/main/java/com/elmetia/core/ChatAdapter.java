package com.elmetia.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter of a list of ChatItem rows. Each row makes its own view; while the list scrolls the
 * rows are told so, and leave image loads until it stops.
 */
public class ChatAdapter extends BaseAdapter {
    private final Context context;
    private final AbsListView listView;
    private final ArrayList<ChatItem> items;
    private boolean scrolling;

    public ChatAdapter(Context context, AbsListView listView, ArrayList<ChatItem> items) {
        this(context, listView, items, false);
    }

    /** scrolling: whether the rows are first bound as in a scrolling list. */
    public ChatAdapter(Context context, AbsListView listView, ArrayList<ChatItem> items, boolean scrolling) {
        this.context = context;
        this.listView = listView;
        this.items = items == null ? new ArrayList<ChatItem>() : items;
        this.scrolling = scrolling;
        for (ChatItem item : this.items) {
            item.attachAdapter(this);
        }
    }

    /** The ChatAdapter of a list (under its header and footer views), or null. */
    public static ChatAdapter from(AdapterView<?> view) {
        if (view == null) {
            return null;
        }
        Adapter adapter = view.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof ChatAdapter ? (ChatAdapter) adapter : null;
    }

    public Context getContext() {
        return context;
    }

    public List<ChatItem> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return items.get(position).getView(convertView, scrolling);
    }

    /** Whether the list is scrolling; when it stops the rows are bound again to load their images. */
    public void setExpanded(boolean scrolling) {
        boolean stopped = this.scrolling && !scrolling;
        this.scrolling = scrolling;
        if (stopped) {
            notifyChanged();
        }
    }

    public void notifyChanged() {
        notifyDataSetChanged();
    }

    public void appendItems(ArrayList<ChatItem> more) {
        if (more != null) {
            for (ChatItem item : more) {
                item.attachAdapter(this);
                items.add(item);
            }
        }
        notifyChanged();
    }

    public void removeItem(ChatItem item) {
        items.remove(item);
    }

    public void removeById(String identifier) {
        ChatItem item = findItem(identifier);
        if (item != null) {
            items.remove(item);
        }
    }

    public void clearItems() {
        items.clear();
    }

    /** The row whose identifier is the key, or null. */
    public ChatItem findItem(String key) {
        if (key == null) {
            return null;
        }
        for (ChatItem item : items) {
            if (key.equals(item.getIdentifier())) {
                return item;
            }
        }
        return null;
    }

    /** Lets go of the rows and takes the adapter off its list. */
    public void unbind() {
        for (ChatItem item : items) {
            item.release();
        }
        items.clear();
        if (listView != null && from(listView) == this) {
            listView.setAdapter(null);
        }
    }

    public void addItem(ChatItem item) {
        item.attachAdapter(this);
        items.add(item);
    }

    /** Puts the rows in at the position. */
    public void insertItems(ArrayList<ChatItem> more, int position) {
        for (ChatItem item : more) {
            item.attachAdapter(this);
        }
        items.addAll(position, more);
    }

    /** The position of the row whose model (an ItemData) has the key, or -1. */
    public int indexOfRecordId(String key) {
        for (int i = 0; key != null && i < items.size(); i++) {
            DataModel data = items.get(i).getData();
            if (data instanceof com.elmetia.model.ItemData && key.equals(((com.elmetia.model.ItemData) data).getKey())) {
                return i;
            }
        }
        return -1;
    }

    public ChatItem findByRecordId(String key) {
        int i = indexOfRecordId(key);
        return i < 0 ? null : items.get(i);
    }

    public void removeByRecordId(String key) {
        int i = indexOfRecordId(key);
        if (i >= 0) {
            items.remove(i);
        }
    }
}

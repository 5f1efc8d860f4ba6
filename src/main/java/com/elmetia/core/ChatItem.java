package com.elmetia.core;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.elmetia.cache.ItemImageLoader;
import com.elmetia.core.base.ClickableListener;
import com.elmetia.core.base.PageUtils;

/**
 * A row of a ChatAdapter: it inflates its layout, keeps its view holder as the row view's tag,
 * binds its model into it, and passes what the user does to its listener's onItemAction.
 */
public abstract class ChatItem {
    protected ClickableListener listener;
    protected ItemImageLoader imageLoader;
    /** Set when the row's view must be bound again. */
    public boolean dirty = true;
    protected ChatAdapter adapter;
    private boolean released;

    public void setListener(ClickableListener listener) {
        this.listener = listener;
    }

    public ClickableListener getListener() {
        return listener;
    }

    public void attachAdapter(ChatAdapter adapter) {
        this.adapter = adapter;
    }

    /** The row's model. */
    public abstract DataModel getData();

    public Object getModel() {
        return getData();
    }

    /** The content the row shows, when it shows one. */
    public ChatContent getContent() {
        Object model = getModel();
        return model instanceof ChatContent ? (ChatContent) model : null;
    }

    /** The key the row is found by. */
    public abstract String getIdentifier();

    /** False once the row is released or has no model. */
    public boolean isValid() {
        return !released && getModel() != null;
    }

    protected abstract int getLayoutId();

    protected abstract Object onCreateViewHolder(View view);

    protected abstract void onBindData(Object viewHolder, boolean scrolling);

    protected void onBindListeners(Object viewHolder) {
    }

    protected boolean isValidHolder(Object viewHolder) {
        return viewHolder != null;
    }

    /** The row's view: the recycled one when its holder fits, else a new one; bound to the model. */
    public View getView(View convertView, boolean scrolling) {
        View view = convertView;
        Object holder = view == null ? null : view.getTag();
        if (view == null || !isValidHolder(holder)) {
            view = LayoutInflater.from(AppContextHolder.getContext()).inflate(getLayoutId(), null);
            holder = onCreateViewHolder(view);
            view.setTag(holder);
        }
        onBindListeners(holder);
        onBindData(holder, scrolling);
        dirty = false;
        return view;
    }

    /** Tells the row's listener of an action on it. */
    public void dispatchEvent(int action, Object data) {
        if (listener != null) {
            listener.onItemAction(this, action, data);
        }
    }

    /** Tells the row of a change to its model (code, argument, data); its list draws it again. */
    public void update(int code, int arg, Object data) {
        onEvent(code, arg, data);
        dirty = true;
        if (adapter != null) {
            adapter.notifyChanged();
        }
    }

    /** A change to the row's model; rows that show changing state override it. */
    public void onEvent(int event, int arg, Object data) {
    }

    /** Binds the row again when it is on screen in the list. */
    public void refresh(AdapterView<?> listView) {
        View view = PageUtils.findViewForItem(listView, this);
        if (view != null) {
            getView(view, false);
        }
    }

    /** Lets go of the row's model and listener. */
    public void release() {
        released = true;
        listener = null;
        adapter = null;
    }

    /** Makes the row bind afresh. */
    public void reset() {
        dirty = true;
    }
}

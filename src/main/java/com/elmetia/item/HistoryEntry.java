/*
 * Shows a search keyword as a one-TextView row and, on tap, dispatches the keyword with the action
 * from getAction. The holder is the TextView itself, so binding only sets its text and click
 * listener; getText and getAction are the two hooks a subclass overrides to change what the row
 * shows and which action fires.
 */
package com.elmetia.item;

import android.view.View;
import android.widget.TextView;

import com.elmetia.core.ChatItem;
import com.elmetia.core.DataModel;
import com.elmetia.core.base.ClickListener;
import com.elmetia.core.base.ClickableListener;
import com.elmetia.sdk.R;

/**
 * A past search keyword in the search page's list; a tap dispatches action 1 with the keyword.
 */
public class HistoryEntry extends ChatItem {
    protected final String keyword;

    public HistoryEntry(ClickableListener listener, String keyword) {
        setListener(listener);
        this.keyword = keyword;
    }

    @Override
    protected Object onCreateViewHolder(View view) {
        return view.findViewById(R.id.kt_item_title);
    }

    @Override
    protected void onBindData(Object viewHolder, boolean scrolling) {
        ((TextView) viewHolder).setText(getText());
    }

    @Override
    protected void onBindListeners(Object viewHolder) {
        ((TextView) viewHolder).setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                // getAction() is read when the tap happens, so an override decides the dispatched
                // action.
                dispatchEvent(getAction(), keyword);
            }
        });
    }

    /** What the row shows. */
    protected String getText() {
        return keyword;
    }

    /** The action a tap dispatches with the keyword. */
    protected int getAction() {
        return 1;
    }

    @Override
    public DataModel getData() {
        return null;
    }

    @Override
    public Object getModel() {
        return keyword;
    }

    @Override
    public String getIdentifier() {
        // The keyword also serves as the identifier, so two entries with the same keyword share
        // one.
        return keyword;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.kt_row_keyword;
    }

    @Override
    protected boolean isValidHolder(Object data) {
        // Accepts only a TextView, the type onCreateViewHolder returns.
        return data instanceof TextView;
    }
}

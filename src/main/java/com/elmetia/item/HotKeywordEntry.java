package com.elmetia.item;

import android.view.View;
import android.widget.TextView;

import com.elmetia.core.ChatItem;
import com.elmetia.core.DataModel;
import com.elmetia.core.base.ClickListener;
import com.elmetia.core.base.ClickableListener;
import com.elmetia.sdk.R;

/**
 * A hot keyword in the search page's grid, at its rank; a tap dispatches action 2 with the keyword.
 */
public class HotKeywordEntry extends ChatItem {
    private String keyword;
    private int rank;

    public HotKeywordEntry(ClickableListener listener, String keyword, int rank) {
        setListener(listener);
        this.keyword = keyword;
        this.rank = rank;
    }

    @Override
    protected Object onCreateViewHolder(View view) {
        return view.findViewById(R.id.kt_item_title);
    }

    @Override
    protected void onBindData(Object viewHolder, boolean scrolling) {
        ((TextView) viewHolder).setText((rank + 1) + "  " + keyword);
    }

    @Override
    protected void onBindListeners(Object viewHolder) {
        ((TextView) viewHolder).setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                dispatchEvent(2, keyword);
            }
        });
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
        return keyword;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.kt_row_keyword;
    }

    @Override
    protected boolean isValidHolder(Object data) {
        return data instanceof TextView;
    }
}

package com.elmetia.item;

import com.elmetia.core.base.ClickableListener;

/**
 * A hot keyword in the search page's grid, at its rank; a tap dispatches action 2 with the keyword.
 */
public class HotKeywordEntry extends HistoryEntry {
    private int rank;

    public HotKeywordEntry(ClickableListener listener, String keyword, int rank) {
        super(listener, keyword);
        this.rank = rank;
    }

    @Override
    protected String getText() {
        // rank counts from 0: rank 0 and "cat" show "1  cat".
        return (rank + 1) + "  " + keyword;
    }

    @Override
    protected int getAction() {
        return 2;
    }
}

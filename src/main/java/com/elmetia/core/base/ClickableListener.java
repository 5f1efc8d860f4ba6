package com.elmetia.core.base;

import com.elmetia.core.ChatItem;

/**
 * Hears what the user did on a list row: the row, the action's code and its data.
 */
public interface ClickableListener {

    void onItemAction(ChatItem item, int action, Object data);
}

package com.elmetia.user;

import com.kryptanium.net.KTNetRequestAdapter;
import com.elmetia.core.ElmeTiaAPIInternal;
import com.elmetia.fragment.BaseFragment;

/** What the logged-in user does to other users. */
public class UserActionApi {

    /**
     * Blocks (or unblocks) a user: the id is the user's id, or the id of one of the user's inbox
     * messages, whose sender is meant. A blocked user's replies, likes and favourites no longer
     * reach the inbox. The page the request is sent from keeps its id.
     */
    public static int setBlocked(BaseFragment page, String id, boolean blocked, KTNetRequestAdapter adapter) {
        // blocked is sent as "true" or "false". The request id is registered with the page and
        // also returned.
        int requestId = ElmeTiaAPIInternal.send(ElmeTiaAPIInternal.request("user/set_blocked").addField("id", id)
                .addField("blocked", String.valueOf(blocked)), null, adapter);
        page.addRequest(requestId);
        return requestId;
    }
}

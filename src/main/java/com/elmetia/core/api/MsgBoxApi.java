package com.elmetia.core.api;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestAdapter;
import com.kryptanium.util.PreferenceUtil;
import com.elmetia.core.AppContextHolder;
import com.elmetia.core.ElmeTiaAPIInternal;
import com.elmetia.data.response.MessageListResponse;

import org.json.JSONObject;

/**
 * The logged-in user's inbox on the community server. Each call returns its request's id; the
 * adapter gets the parsed answer on success, or a KTError.
 */
public class MsgBoxApi {

    private static final ElmeTiaAPIInternal.ResultParser LIST = new ElmeTiaAPIInternal.ResultParser() {

        @Override
        public Object parse(Object data) {
            return MessageListResponse.fromJson((JSONObject) data);
        }
    };

    private static KTNetRequest request(String path) {
        return ElmeTiaAPIInternal.request("msgbox/" + path);
    }

    /**
     * Asks how many unread messages came after the given message id. The adapter gets the
     * answer's JSONObject: "count" and "lastMsgId" (the newest message's id), which is also kept
     * in preferences as "kt_query_last_msgid", the id the next query starts after.
     */
    public static int queryNew(String lastMsgId, final KTNetRequestAdapter adapter) {
        return ElmeTiaAPIInternal.send(request("query_new").addField("lastMsgId", lastMsgId), null,
                new KTNetRequestAdapter() {

                    @Override
                    public void onNetRequestComplete(KTNetRequest request, boolean success, Object result,
                            Object error) {
                        if (success) {
                            PreferenceUtil.putString(AppContextHolder.getContext(), "kt_query_last_msgid",
                                    ((JSONObject) result).optString("lastMsgId", "0"));
                        }
                        if (adapter != null) {
                            adapter.onNetRequestComplete(request, success, result, error);
                        }
                    }
                });
    }

    /**
     * Loads a page of messages older than lastMsgId (0: the newest page). The adapter gets a
     * MessageListResponse.
     */
    public static int loadMessages(int lastMsgId, int pageSize, KTNetRequestAdapter adapter) {
        return ElmeTiaAPIInternal.send(request("list").addField("lastMsgId", String.valueOf(lastMsgId))
                .addField("pageSize", String.valueOf(pageSize)), LIST, adapter);
    }

    /** Marks the messages read; ids are separated by commas (empty parts are skipped). */
    public static int markRead(String ids, KTNetRequestAdapter adapter) {
        return send(request("mark_read").addField("ids", ids), adapter);
    }

    /** Marks that the user has opened what the message points at. */
    public static int markActionRead(String id, KTNetRequestAdapter adapter) {
        return send(request("mark_action_read").addField("id", id), adapter);
    }

    public static int deleteMessage(String id, KTNetRequestAdapter adapter) {
        return send(request("delete").addField("id", id), adapter);
    }

    /** Deletes all of the user's messages. */
    public static int clearAll(KTNetRequestAdapter adapter) {
        return send(request("clear"), adapter);
    }

    /** Marks the message answered (and read). */
    public static int reply(String id, KTNetRequestAdapter adapter) {
        return send(request("reply").addField("id", id), adapter);
    }

    private static int send(KTNetRequest request, KTNetRequestAdapter adapter) {
        return ElmeTiaAPIInternal.send(request, null, adapter);
    }
}

package com.elmetia.core;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestAdapter;
import com.kryptanium.util.KTLog;
import com.elmetia.open.KTError;
import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's internal API: the listeners of its own calls, and how every *Api class talks to the
 * community server.
 */
public class ElmeTiaAPIInternal {

    public interface OnResetPasswordListener {
        void onResetPasswordResult(boolean success, String username, KTError error);
    }

    /** Turns an answer's "data" into the model the caller gets. */
    public interface ResultParser {
        Object parse(Object data) throws JSONException;
    }

    /** A request to the community server at the given path. */
    public static KTNetRequest request(String path) {
        return new KTNetRequest(CoreConfig.serverUrl + path);
    }

    /**
     * Sends the request with the game's id and key and the session's token. The adapter gets the
     * parsed "data" of an answer with code 0, or a KTError with the answer's code and message.
     */
    public static int send(KTNetRequest request, final ResultParser parser, final KTNetRequestAdapter adapter) {
        request.addField("appId", CoreConfig.appId)
                .addField("appKey", CoreConfig.appKey)
                .addField("token", Tools.getAccountToken());
        return request.start(new KTNetRequestAdapter() {

            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error) {
                Object data = null;
                KTError failure = null;
                try {
                    if (!success) {
                        throw (Exception) error;
                    }
                    JSONObject answer = new JSONObject(new String((byte[]) result, "UTF-8"));
                    int code = answer.optInt("code", -1);
                    if (code != 0) {
                        failure = new KTError(code, answer.optString("message"));
                    } else {
                        data = parser == null ? answer.opt("data") : parser.parse(answer.opt("data"));
                    }
                } catch (Exception e) {
                    KTLog.e("ElmeTiaAPI", "request failed", e);
                    failure = new KTError(-1, AppContextHolder.getContext().getString(R.string.kt_network_unavailable));
                }
                if (adapter != null) {
                    adapter.onNetRequestComplete(req, failure == null, data, failure);
                }
            }

            @Override
            public void onNetRequestProgress(KTNetRequest req, int toWrite, int written, int toRead, int read) {
                if (adapter != null) {
                    adapter.onNetRequestProgress(req, toWrite, written, toRead, read);
                }
            }
        });
    }
}

package com.elmetia.model;

import com.elmetia.core.ElmeTiaAPIInternal;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestAdapter;

import org.json.JSONObject;

/**
 * The logged-in session as the server keeps it: the user's role in the community (0: a plain user).
 */
public class SessionSync {
    public static int role;

    /** Fetches the session of the logged-in user. */
    public static void syncSession() {
        // Reset before the request, so a failed or pending request reads as a plain user.
        role = 0;
        ElmeTiaAPIInternal.send(ElmeTiaAPIInternal.request("account/session"), null, new KTNetRequestAdapter() {

            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error) {
                if (success) {
                    // The result of a successful request is taken to be a JSONObject.
                    role = ((JSONObject) result).optInt("role");
                }
            }
        });
    }
}

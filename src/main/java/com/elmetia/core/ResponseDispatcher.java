package com.elmetia.core;

import com.kryptanium.event.Event;
import com.kryptanium.notification.NotificationCenter;

/** Passes a server answer on to the whole SDK, as the event "kt.response" with the answer as data. */
public class ResponseDispatcher {
    private static final ResponseDispatcher INSTANCE = new ResponseDispatcher();

    public static ResponseDispatcher getInstance() {
        return INSTANCE;
    }

    /** A failed answer is not passed on. */
    public void dispatch(boolean success, Object result, Object error) {
        if (success) {
            Event event = new Event("kt.response");
            event.data = result;
            NotificationCenter.post(event);
        }
    }
}

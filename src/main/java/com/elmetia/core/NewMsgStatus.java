package com.elmetia.core;

import com.kryptanium.event.Event;
import com.kryptanium.notification.NotificationCenter;

/**
 * Which parts of the SDK have something new for the user, one bit each (1 the inbox, 8 and 1024
 * the user's content lists, 512 unsent drafts). Each setting is posted on the bus as
 * "kt.newmsgstatus.changed" with arg1 the bit and arg2 1 (new) or 0 (seen).
 */
public class NewMsgStatus {

    public static void setStatus(int bit, boolean set) {
        Event event = new Event("kt.newmsgstatus.changed");
        event.arg1 = bit;
        event.arg2 = set ? 1 : 0;
        NotificationCenter.post(event);
    }
}

package com.elmetia.chat;

/**
 * A chat message. type: 1 voice, 2 image, 3 text, 4 session notice. status: 0 sent, 1 unread,
 * 2 read (a voice: played), 3 sending, 4 failed. recordId names it on this device, messageId on the
 * server.
 */
public class KTChatMessage {
    public static final int STATUS_SENT = 0;
    public static final int STATUS_UNREAD = 1;
    public static final int STATUS_READ = 2;
    public static final int STATUS_SENDING = 3;
    public static final int STATUS_FAILED = 4;

    public long time;
    public KTChatTarget sender;
    public KTChatTarget receiver;
    public String messageId;
    public String recordId;
    public String text;
    public int type;
    public int status;
    public KTChatMedia media;
    public boolean isPlaying;
    private byte[] extra;

    public void setExtra(byte[] extra) {
        this.extra = extra;
    }

    public byte[] getExtra() {
        return extra;
    }
}

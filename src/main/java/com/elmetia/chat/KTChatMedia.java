package com.elmetia.chat;

/** The file of an image (type 2) or voice (type 1) message: its local path, its URL on the server, its length. */
public class KTChatMedia {
    public final int STATUS_DOWNLOAD_DEFAULT = 0;
    public final int STATUS_DOWNLOADED = 2;

    public String path;
    public String largeImagePath;
    public String url;
    /** A voice's length in milliseconds. */
    public long duration;
    public int status;

    /** The voice's length in whole seconds, rounded. */
    public int getRoundTime() {
        return (int) ((duration + 500) / 1000);
    }
}

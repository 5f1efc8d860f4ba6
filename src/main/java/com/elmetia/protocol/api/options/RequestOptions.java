package com.elmetia.protocol.api.options;

/** How a list is asked for: brief answers hold only the counts. */
public class RequestOptions {
    public boolean brief;

    public static RequestOptions create() {
        return new RequestOptions();
    }
}

package com.elmetia.service.request.option;

/** How a list is asked for: brief answers hold only the counts. */
public class RequestConfig {
    public boolean brief;
}

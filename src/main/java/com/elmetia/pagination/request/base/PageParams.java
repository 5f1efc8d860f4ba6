package com.elmetia.pagination.request.base;

/** Which page of a list to answer. */
public class PageParams {
    public int offset;
    public int limit;
}

package com.elmetia.model;

/** Anything a community list shows as a row: topics, summaries, replies, hot words, rewards. */
public interface ContentItem {
}

package com.elmetia.core;

/**
 * The content (topic, reply) a list row shows, as opposed to other row models.
 */
public interface ChatContent {
}

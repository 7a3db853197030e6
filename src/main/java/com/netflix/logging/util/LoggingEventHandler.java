package com.netflix.logging.util;

/**
 * Marker type for objects registered with LoggingEventBus.
 */
public interface LoggingEventHandler {
}

/*
 * Marker type for the events that LoggingEventBus.post accepts. It declares no methods.
 */
package com.netflix.logging.util;

public interface LoggingEvent {
}

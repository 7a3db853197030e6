/*
 * Marker type with no methods, passed to dispatchers and listeners as an event.
 */
package com.netflix.apputils.event;

public interface INFEvent {
}

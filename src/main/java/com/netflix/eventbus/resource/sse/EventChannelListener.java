/*
 * Callback told when an EventChannel is closing.
 */
package com.netflix.eventbus.resource.sse;

public interface EventChannelListener {

    void onChannelClosing(EventChannel eventChannel);
}

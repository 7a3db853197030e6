/*
 * Request callback that, before each request, publishes a NewRequestEvent built from the current
 * thread's request and context, but only while the dynamic flag is on.
 */
package com.netflix.server.base.events;

import com.netflix.config.DynamicBooleanProperty;
import com.netflix.config.DynamicPropertyFactory;
import com.netflix.eventbus.impl.EventBusProvider;
import com.netflix.server.base.RequestCallback;
import com.netflix.server.context.CurrentRequest;
import com.netflix.server.context.CurrentRequestContext;

/**
 * Publishes events for new requests when {@link #enableEventPublishing} is {@code true} in the configuration.
 */
class RequestEventPublisher extends RequestCallback {

    public static final String ENABLE_NEW_REQUEST_EVENT_PUBLISHING = "netflix.server.base.enable.event.publishing";

    public static final DynamicBooleanProperty enableEventPublishing =
            DynamicPropertyFactory.getInstance().getBooleanProperty(ENABLE_NEW_REQUEST_EVENT_PUBLISHING, false);

    @Override
    public void beforeRequest() {
        // The dynamic property is read on every request, so publishing can be switched on or off
        // at runtime; it defaults to off.
        if (enableEventPublishing.get()) {
            EventBusProvider.getEventBus().publish(new NewRequestEvent(CurrentRequest.get(), CurrentRequestContext.get()));
        }
    }
}

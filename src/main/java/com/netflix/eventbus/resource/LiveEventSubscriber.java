/*
 * Streams events of one type, named by its class name, to a server-sent events channel: each event
 * the bus delivers is turned into JSON by LiveEventsResource and written to the channel as an
 * OutboundEvent. The subscriber registers itself as a listener on its channel, so a closing
 * channel unregisters it from the event bus.
 */
package com.netflix.eventbus.resource;

import com.google.common.annotations.VisibleForTesting;
import com.netflix.eventbus.impl.EventBusProvider;
import com.netflix.eventbus.resource.sse.EventChannel;
import com.netflix.eventbus.resource.sse.EventChannelListener;
import com.netflix.eventbus.resource.sse.OutboundEvent;
import com.netflix.eventbus.spi.DynamicSubscriber;
import com.netflix.eventbus.spi.Subscribe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@VisibleForTesting
class LiveEventSubscriber implements DynamicSubscriber, EventChannelListener {

    private static final Logger LOG = LoggerFactory.getLogger(LiveEventSubscriber.class);

    private final Class<?> eventClass;
    private EventChannel eventChannel;

    public LiveEventSubscriber(EventChannel eventChannel, String eventType) {
        this.eventChannel = eventChannel;

        try {
            // An unknown class name is logged and rethrown as IllegalArgumentException before the
            // listener is registered, so a failed construction leaves the channel without this
            // listener.
            this.eventClass = Class.forName(eventType);
        } catch (ClassNotFoundException e) {
            LOG.error("Invalid event type " + eventType + " specified for live event stream.", e);
            throw new IllegalArgumentException("Invalid event type " + eventType + " specified for live event stream.", e);
        }

        this.eventChannel.registerListener(this);
    }

    @Override
    public Class<?> getEventType() {
        return eventClass;
    }

    @Subscribe
    public void consume(Object event) {
        eventChannel.write(new OutboundEvent.Builder()
                           .data(LiveEventsResource.generateJsonStringFromEvent(event))
                           .build());
    }

    @Override
    public void onChannelClosing(EventChannel eventChannel) {
        close();
    }

    public void close() {
        EventBusProvider.getEventBus().unregisterSubscriber(this);
    }
}

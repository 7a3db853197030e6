/*
 * Base listener that turns the channel-closing callback into a single call of the subclass's
 * close, with a client id used only for logging.
 */
package com.netflix.eventbus.resource;

import com.netflix.eventbus.resource.sse.EventChannel;
import com.netflix.eventbus.resource.sse.EventChannelListener;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CloseOnceListener implements EventChannelListener {

    private static Logger LOG = LoggerFactory.getLogger(CloseOnceListener.class);

    private final String clientId;
    private AtomicBoolean closed;

    public CloseOnceListener(String clientId) {
        this.clientId = clientId;
        this.closed = new AtomicBoolean();
    }

    @Override
    public void onChannelClosing(EventChannel eventChannel) {
        // compareAndSet lets only the first caller flip the flag, so close runs once even under
        // repeated or concurrent closing callbacks.
        if (closed.compareAndSet(false, true)) {
            close();
        } else {
            LOG.info("Live events client with id: " + clientId + " already closed, ignoring duplicate close.");
        }
    }

    public abstract void close();
}

package com.netflix.eventbus.resource.sse;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A server-sent events stream to one client. Events are written as they come; the first failed
 * write (the client went away) or {@link #close()} closes the channel and tells its listeners.
 */
public class EventChannel {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final OutputStream out;
    private final List<EventChannelListener> listeners = new CopyOnWriteArrayList<EventChannelListener>();
    private final CountDownLatch closed = new CountDownLatch(1);

    public EventChannel(OutputStream out) {
        this.out = out;
    }

    public void registerListener(EventChannelListener listener) {
        listeners.add(listener);
    }

    public boolean isClosed() {
        return closed.getCount() == 0;
    }

    public synchronized void write(OutboundEvent event) {
        if (isClosed()) {
            return;
        }
        try {
            out.write(event.toWireFormat().getBytes(UTF_8));
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    /**
     * Writes a comment line, which clients ignore, to find out whether the client is still there.
     */
    public synchronized void ping() {
        if (isClosed()) {
            return;
        }
        try {
            out.write(":\n\n".getBytes(UTF_8));
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    public void close() {
        if (isClosed()) {
            return;
        }
        closed.countDown();
        for (EventChannelListener listener : listeners) {
            listener.onChannelClosing(this);
        }
    }

    /**
     * Blocks until the channel closes or the timeout passes.
     *
     * @return true if the channel closed.
     */
    public boolean awaitClose(long timeout, TimeUnit unit) throws InterruptedException {
        return closed.await(timeout, unit);
    }
}

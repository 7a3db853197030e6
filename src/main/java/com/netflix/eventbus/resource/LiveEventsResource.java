/*
 * Streams events of one type to an HTTP client as server-sent events. The request is checked to
 * make sure the type names a loadable class, and response buffering is turned off. Then a
 * StreamingOutput opens an EventChannel, registers a LiveEventSubscriber on the process event bus,
 * and pings the client every PING_INTERVAL_MS until the channel closes.
 */
package com.netflix.eventbus.resource;

import com.google.gson.Gson;
import com.netflix.eventbus.impl.EventBusProvider;
import com.netflix.eventbus.resource.sse.EventChannel;
import com.netflix.eventbus.spi.InvalidSubscriberException;
import com.netflix.server.base.ResponseWrapper;
import com.netflix.server.context.CurrentResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Streams the events of one type, as JSON server-sent events, while the client stays connected.
 */
@Path("/eventbus/live")
public class LiveEventsResource {

    private static final Logger LOG = LoggerFactory.getLogger(LiveEventsResource.class);

    /**
     * Between pings, the loop waits at most this long, so a client that has gone away is noticed
     * within about five seconds.
     */
    static final long PING_INTERVAL_MS = 5000;

    @GET
    @Produces("text/event-stream")
    public Response streamEvents(@QueryParam("eventType") final String eventType) {
        // The class is loaded only to check the name. Any failure, including a null eventType,
        // becomes an IllegalArgumentException.
        try {
            Class.forName(eventType);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid event type " + eventType + " specified for live event stream.");
        }
        // The stream goes out as it is written, not at the end of the request.
        if (CurrentResponse.get() instanceof ResponseWrapper) {
            ((ResponseWrapper) CurrentResponse.get()).setIsResponseBuffered(false);
        }
        // The body of write runs when the response body is written, not when streamEvents returns.
        StreamingOutput stream = new StreamingOutput() {
            @Override
            public void write(OutputStream output) throws IOException, WebApplicationException {
                EventChannel channel = new EventChannel(output);
                channel.ping(); // sends the response headers
                LiveEventSubscriber subscriber = new LiveEventSubscriber(channel, eventType);
                try {
                    EventBusProvider.getEventBus().registerSubscriber(subscriber);
                    // awaitClose returns false on a timeout, and then the loop pings. A failed
                    // ping closes the channel, so the next awaitClose returns true at once and the
                    // loop ends.
                    while (!channel.awaitClose(PING_INTERVAL_MS, TimeUnit.MILLISECONDS)) {
                        channel.ping();
                    }
                } catch (InvalidSubscriberException e) {
                    LOG.error("Could not register the live events subscriber.", e);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so that callers further up can still see it.
                    Thread.currentThread().interrupt();
                } finally {
                    // The channel and the subscriber are closed on every path, including a failed
                    // registration.
                    channel.close();
                    subscriber.close();
                }
            }
        };
        return Response.ok(stream).header("Cache-Control", "no-cache").build();
    }

    /**
     * If Gson cannot serialize the event, the event's toString is sent as a JSON string instead;
     * for example, an event whose toString is "E1" gives "\"E1\"".
     */
    public static String generateJsonStringFromEvent(Object event) {
        try {
            return new Gson().toJson(event);
        } catch (Exception e) {
            return new Gson().toJson(String.valueOf(event));
        }
    }
}

/*
 * Checks that EventHandlingInitializer, with new-request publishing and the tracking consumer
 * switched on by properties, subscribes a ContextualLoggingConsumer to NewRequestEvent on the
 * event bus. It also checks that a filter on that subscriber decides, request by request, whether
 * contextual logging is turned on. The properties are set before init because init reads them.
 * CallbackServlet stands in for the request filter: it binds the request and a fresh context,
 * fires the before-request callbacks, then writes "on" or "off" depending on whether the
 * contextual logging entry was added to the context.
 */
package com.netflix.server.base.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.netflix.config.ConfigurationManager;
import com.netflix.eventbus.filter.EventFilterCompiler;
import com.netflix.eventbus.impl.EventBusProvider;
import com.netflix.eventbus.spi.EventBus;
import com.netflix.eventbus.spi.SubscriberInfo;
import com.netflix.server.base.LocalServer;
import com.netflix.server.base.RequestCallback;
import com.netflix.server.base.logging.ContextualLoggingHelper;
import com.netflix.server.context.CurrentRequest;
import com.netflix.server.context.CurrentRequestContext;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

public class EventHandlingInitializerTest {

    /**
     * Does what NFFilter does around a request: binds it, then runs the before-request callbacks.
     */
    public static class CallbackServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            CurrentRequest.set(req);
            CurrentRequestContext.set(null); // a fresh context for this request
            // Runs only after the request is bound, because the bus filter matches on the
            // request's X-Debug header.
            RequestCallback.notifyBeforeRequest();
            try {
                Object context = CurrentRequestContext.get().getContext(ContextualLoggingHelper.CONTEXTUAL_LOGGING_CTX_NAME);
                // A missing entry means the consumer did not act for this request. That is
                // reported as "off".
                resp.getWriter().print(null == context ? "off" : "on");
            } catch (Exception e) {
                throw new IOException(e);
            } finally {
                // Unbinding in finally keeps a pooled server thread from carrying this request
                // into the next call.
                CurrentRequest.set(null);
                CurrentRequestContext.set(null);
            }
        }
    }

    @Test
    public void requestsArePublishedAndFiltersTurnOnContextualLogging() throws Exception {
        ConfigurationManager.getConfigInstance().setProperty(RequestEventPublisher.ENABLE_NEW_REQUEST_EVENT_PUBLISHING, "true");
        ConfigurationManager.getConfigInstance().setProperty(EventHandlingInitializer.REGISTER_ENABLE_TRACKING_CONSUMER, "true");
        EventHandlingInitializer.init();

        EventBus bus = EventBusProvider.getEventBus();
        SubscriberInfo consumer = null;
        // Finds the consumer among all NewRequestEvent subscribers. The assertNotNull that follows
        // proves that init registered it.
        for (SubscriberInfo info : bus.getAllSubscribersForAnEvent(NewRequestEvent.class)) {
            if (info.getSubscriberInstance() instanceof ContextualLoggingConsumer) {
                consumer = info;
            }
        }
        assertNotNull(consumer);

        LocalServer server = new LocalServer();
        server.context.addServlet(new ServletHolder(new CallbackServlet()), "/*");
        server.start();
        try {
            // Registered with a filter that passes nothing.
            assertEquals("off", server.call("GET", "/a", null, "X-Debug", "yes").body);
            // With this filter, the consumer sees only requests whose X-Debug header is "yes". The
            // next two calls show "on" for yes and "off" for no.
            bus.addFilterForSubscriber(EventFilterCompiler.compileInfixNotation("headers.X-Debug = 'yes'"), consumer);
            assertEquals("on", server.call("GET", "/a", null, "X-Debug", "yes").body);
            assertEquals("off", server.call("GET", "/a", null, "X-Debug", "no").body);
        } finally {
            server.stop();
            ConfigurationManager.getConfigInstance().clearProperty(RequestEventPublisher.ENABLE_NEW_REQUEST_EVENT_PUBLISHING);
        }
    }
}

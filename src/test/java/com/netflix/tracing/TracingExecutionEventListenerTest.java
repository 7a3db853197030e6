/*
 * Calls `TracingExecutionEventListener`'s callbacks by hand and collects every Annotation posted
 * to the event bus in a blocking queue. The first test allows programmatic trace enabling, enables
 * a tracer and runs one succeeding and one failing call. It expects ClientSend, ClientReceive,
 * ClientSend and an error annotation, in that order. The second leaves the setting off and expects
 * nothing within 200 ms. Each test pushes a binding context and installs its tracer on the shared
 * provider, then cleans the provider and pops the context in finally. `cleanup` unregisters the
 * subscriber and clears configuration.
 */
package com.netflix.tracing;

import com.netflix.client.ClientExecuteContext;
import com.netflix.config.ConfigurationManager;
import com.netflix.eventbus.impl.EventBusProvider;
import com.netflix.eventbus.spi.Subscribe;
import com.netflix.lang.BindingContexts;
import com.netflix.server.context.CurrentRequestContext;
import com.netflix.tracing.spi.Annotation;
import com.netflix.tracing.spi.ClientMarkerAnnotations;
import com.netflix.tracing.spi.ClientMarkerErrorAnnotations;
import com.netflix.tracing.spi.CurrentTracerProvider;
import com.netflix.tracing.spi.CurrentTracerProviderImpl;
import com.netflix.tracing.spi.Endpoint;
import com.netflix.tracing.spi.Span;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

/**
 * The REST client's execution events, as RestClient fires them at its listeners, become client
 * send/receive annotations on the request's tracer, published on the event bus.
 */
public class TracingExecutionEventListenerTest {

    /**
     * Filled by the subscriber and drained by `next()` in arrival order, so the assertions can
     * check the sequence.
     */
    private final BlockingQueue<Annotation<?>> published = new LinkedBlockingQueue<Annotation<?>>();
    private final Object subscriber = new Object() {
        // Once registered, the event bus hands each published Annotation to this method.
        @Subscribe
        public void onAnnotation(Annotation<?> annotation) {
            published.add(annotation);
        }
    };

    @After
    public void cleanup() {
        EventBusProvider.getEventBus().unregisterSubscriber(subscriber);
        // Clears properties such as the trace-enabling flag set by the first test, so the other
        // test sees the default.
        ConfigurationManager.getConfigInstance().clear();
    }

    private Annotation<?> next() throws InterruptedException {
        // Waits up to five seconds per annotation, allowing for delivery after the listener call
        // returns; a timeout fails the test.
        Annotation<?> annotation = published.poll(5, TimeUnit.SECONDS);
        Assert.assertNotNull("no annotation published", annotation);
        return annotation;
    }

    @Test
    public void callsOfATracedRequestRecordClientSendAndReceive() throws Exception {
        ConfigurationManager.getConfigInstance().setProperty("com.netflix.tracing.allow.programmatic.trace.enabling", true);
        EventBusProvider.getEventBus().registerSubscriber(subscriber);
        // A fresh binding context and a null request context keep the tracer installed below apart
        // from other state on this thread.
        BindingContexts.push();
        CurrentRequestContext.set(null);
        try {
            CurrentTracerProvider provider = CurrentTracerProviderImpl.NON_DI_INTENDED_INSTANCE;
            TracerImpl tracer = new TracerImpl(new Span(new Endpoint("caller")));
            // The listener reads the tracer through this provider, so it must be set before any
            // callback.
            provider.setCurrentTracer(tracer);
            // This has effect because of the property set above.
            tracer.enableTracing();
            TracingExecutionEventListener listener = new TracingExecutionEventListener(null, provider);

            ClientExecuteContext ok = new ClientExecuteContext(null);
            // Only the succeeding call names a target app; the failing call has none, and both
            // still produce ClientSend.
            ok.getSubContext(null).put(ClientExecuteContext.TARGET_APP, "geo");
            listener.executionStarting(null, ok);
            listener.onFinalResponseReceived(null, null, ok);

            ClientExecuteContext failing = new ClientExecuteContext(null);
            listener.executionStarting(null, failing);
            // The exception's message becomes the `ERROR_MSG` value of the error annotation.
            listener.onFinalException(null, new IOException("connection refused"), failing);

            Assert.assertEquals("ClientSend", ((ClientMarkerAnnotations) next()).getData().get(ClientMarkerAnnotations.MARKER_TYPE_ATTR_NAME));
            Assert.assertEquals("ClientReceive", ((ClientMarkerAnnotations) next()).getData().get(ClientMarkerAnnotations.MARKER_TYPE_ATTR_NAME));
            Assert.assertEquals("ClientSend", ((ClientMarkerAnnotations) next()).getData().get(ClientMarkerAnnotations.MARKER_TYPE_ATTR_NAME));
            Annotation<?> error = next();
            Assert.assertTrue(error instanceof ClientMarkerErrorAnnotations);
            // Error annotations carry `Type.Error`.
            Assert.assertEquals(Annotation.Type.Error, error.getType());
            Assert.assertEquals("connection refused", ((ClientMarkerErrorAnnotations) error).getData().get(ClientMarkerErrorAnnotations.ERROR_MSG));
        } finally {
            // Clears the tracer from the shared provider instance so it does not carry into later
            // tests.
            CurrentTracerProviderImpl.NON_DI_INTENDED_INSTANCE.cleanup();
            BindingContexts.pop();
        }
    }

    @Test
    public void callsOfAnUntracedRequestRecordNothing() throws Exception {
        EventBusProvider.getEventBus().registerSubscriber(subscriber);
        BindingContexts.push();
        CurrentRequestContext.set(null);
        try {
            CurrentTracerProvider provider = CurrentTracerProviderImpl.NON_DI_INTENDED_INSTANCE;
            TracerImpl tracer = new TracerImpl(new Span(new Endpoint("caller")));
            provider.setCurrentTracer(tracer);
            // programmatic enabling is not allowed by default
            tracer.enableTracing();
            TracingExecutionEventListener listener = new TracingExecutionEventListener(null, provider);
            ClientExecuteContext call = new ClientExecuteContext(null);
            listener.executionStarting(null, call);
            listener.onFinalResponseReceived(null, null, call);
            // No annotation within 200 ms counts as nothing published.
            Assert.assertNull(published.poll(200, TimeUnit.MILLISECONDS));
        } finally {
            CurrentTracerProviderImpl.NON_DI_INTENDED_INSTANCE.cleanup();
            BindingContexts.pop();
        }
    }
}

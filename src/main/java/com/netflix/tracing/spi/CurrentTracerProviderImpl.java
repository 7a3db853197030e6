/*
 * Holds the tracer for the current request in a request-scoped variable and hands out a shared
 * no-op tracer when none has been set. Setting a tracer first clears the old one, then stores the
 * new one and makes sure the request context carries a tracing context, which is also given to the
 * tracer when it is a TracerImpl. Code outside dependency injection uses the static instance.
 */
package com.netflix.tracing.spi;

import com.google.inject.Singleton;
import com.netflix.lang.RequestVariable;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.tracing.TracerImpl;

import java.util.Collection;
import java.util.Collections;

@Singleton
public class CurrentTracerProviderImpl implements CurrentTracerProvider {

    private static final ILog LOGGER = LogManager.getLogger(CurrentTracerProviderImpl.class);

    /**
     * Per-request storage, read and written here only through getSafe, setSafe and removeSafe.
     */
    private final RequestVariable<Tracer> currentTracer;

    /*Singleton no-op tracer*/
    private static final Tracer DO_NOTHING_TRACER = new Tracer() {
        @Override
        public void record(Annotation annotation) {
            LOGGER.warn("Record called on empty tracer. This will cause the trace annotation to be lost.");
        }

        @Override
        public void record(long spanId, Annotation annotation) {
            LOGGER.warn("Record called on empty tracer. This will cause the trace annotation to be lost.");
        }

        @Override
        public void addNewSpan(Span span) {
            LOGGER.warn("Add new span called on empty tracer. This will cause the span to be lost.");
        }

        @Override
        public Span getCurrentSpan() {
            // With no span here, a Span built with this tracer takes its parent id from the
            // request's tracing context.
            return null;
        }

        @Override
        public Span getSpan(long spanId) {
            return null;
        }

        @Override
        public Collection<Span> getAllSpans() {
            return Collections.emptyList();
        }

        @Override
        public void cleanup() {
        }

        @Override
        public boolean isTracingEnabled() {
            return false;
        }

        @Override
        public void enableTracing() {
        }
    };

    /**
     * Shared instance for callers with no injector, such as the deprecated Span constructor.
     */
    public static final CurrentTracerProvider NON_DI_INTENDED_INSTANCE = new CurrentTracerProviderImpl();

    public CurrentTracerProviderImpl() {
        this.currentTracer = new RequestVariable<Tracer>() {
            @Override
            protected void shutdown(Tracer value) {
                // No op.
            }
        };
    }

    @Override
    public Tracer getCurrentTracer() {
        Tracer tracer = currentTracer.getSafe();
        if (null != tracer) {
            return tracer; // Initialized tracer
        } else {
            // Logged on every call made while no tracer is set for the request.
            LOGGER.info("Using a no-op tracer as there is none set for the request.");
            return DO_NOTHING_TRACER;
        }
    }

    @Override
    public void setCurrentTracer(Tracer tracer) {
        // Removes any tracer left from earlier in the request before storing the new one.
        cleanup();
        currentTracer.setSafe(tracer);
        // Returns the request's existing tracing context, or creates one seeded from the tracer's
        // current span and stores it in the request.
        TracingContext tracingContext = TracingContextManager.ensureAddToRequestContext(tracer);
        /*If the tracer implementation requires a reference to the context, set it.*/
        if (TracerImpl.class.isAssignableFrom(tracer.getClass())) {
            ((TracerImpl)tracer).setTracingContext(tracingContext);
        }
    }

    @Override
    public void cleanup() {
        currentTracer.removeSafe();
    }
}

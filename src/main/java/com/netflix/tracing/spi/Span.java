package com.netflix.tracing.spi;

import com.google.common.annotations.VisibleForTesting;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.server.context.CurrentRequestContext;

import java.util.Random;

import javax.annotation.Nullable;

/**
 * A span in a trace. This is what is used by the server to manage traces in it's memory and send them to a consumer
 * who will consume and send them over to a persistence store.
 *
 *
 */
public class Span {

    private static final ILog LOGGER = LogManager.getLogger(Span.class);

    private static final Random SPAN_ID_GENERATOR_RANDOM = new Random();

    private Endpoint client;
    private Endpoint server;
    private long parentId;
    private long spanId;

    /**
     * Takes its id from the request's tracing context and passes no tracer, so the client stays
     * null.
     */
    public Span(Endpoint server) {
        this(getAppropriateSpanId(), server, null);
    }

    /* visible only for unit testing */
    @VisibleForTesting
    Span(Endpoint server, boolean createNewId) {
        // When createNewId is true, a random id is used instead of the context's span id.
        this(createNewId
                ? newSpanId()
                : getAppropriateSpanId()
                ,
                server, null);
    }

    /**
     * Creates a new span. This ctor uses the current tracing context to determine the parent of this client. To
     * initialize the current tracing context, see
     * {@link CurrentTracerProvider#setCurrentTracer(com.netflix.tracing.spi.Tracer)}
     *
     * @param spanId Span id.
     * @param server Server for this span.
     */
    @Deprecated
    public Span(long spanId, Endpoint server) {
        this(spanId, server, CurrentTracerProviderImpl.NON_DI_INTENDED_INSTANCE.getCurrentTracer());
    }

    /**
     * Creates a new span. This ctor uses the current tracing context to determine the parent of this client. To
     * initialize the current tracing context, see
     * {@link CurrentTracerProvider#setCurrentTracer(com.netflix.tracing.spi.Tracer)}
     *
     * @param spanId Span id.
     * @param server Server for this span.
     */
    public Span(long spanId, Endpoint server, @Nullable Tracer currentTracer) {
        this.spanId = spanId;
        this.server = server;

        // With a current span, the client is that span's server and the parent id is that span's
        // id. Otherwise the parent comes from the request's tracing context, which is NO_PARENT_ID
        // when a fresh context is made.
        Span currentSpan = null != currentTracer ? currentTracer.getCurrentSpan() : null;
        if (null != currentSpan) {
            this.client = currentSpan.getServer();
            this.parentId = currentSpan.getSpanId();
        } else {
            this.parentId = TracingContextManager.getCurrentOrNewContext().getParentSpanId();
        }
    }

    public Endpoint getClient() {
        return client;
    }

    public Endpoint getServer() {
        return server;
    }

    public long getParentId() {
        return parentId;
    }

    public long getSpanId() {
        return spanId;
    }

    public String getTraceId() {
        // Read at call time from the current request context, not fixed at construction.
        return CurrentRequestContext.get().getRequestId();
    }

    private static long getAppropriateSpanId() {
        // Without a stored context, this gives a new random id on each call, because the fresh
        // context is not kept.
        TracingContext currentOrNewContext = TracingContextManager.getCurrentOrNewContext();
        return currentOrNewContext.getThisSpanId();
    }

    /*Generates random span ids.*/
    static long newSpanId() {
        return SPAN_ID_GENERATOR_RANDOM.nextLong();
    }
}

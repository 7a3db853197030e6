package com.netflix.tracing.spi;

import com.google.inject.ImplementedBy;
import com.netflix.tracing.TracerImpl;

import java.util.Collection;

import javax.annotation.Nullable;

/**
 * A central point of accumulation of all tracing data like annotations, spans etc until a trace has been completely
 * formed and can be sent out to the consumers.
 *
 * An instance of this class is required to be passed to every node that performs some operation in a distributed
 * system (like an API call) so that it can accumulate it's annotations along with all annotations accumulated by
 * intermediate nodes in the call-stack, all in one place.
 *
 *
 */
@ImplementedBy(TracerImpl.class)
public interface Tracer {

    public static final String ALLOW_PROGRAMMATIC_TRACE_ENABLING_PROP_NAME = "com.netflix.tracing.allow.programmatic.trace.enabling";

    void record(Annotation annotation);

    void record(long spanId, Annotation annotation);

    void addNewSpan(Span span);

    @Nullable
    Span getCurrentSpan();

    /**
     * The no-op tracer returns null here.
     */
    Span getSpan(long spanId);

    Collection<Span> getAllSpans();

    void cleanup();

    /**
     * The no-op tracer always returns false and ignores enableTracing.
     */
    boolean isTracingEnabled();

    /**
     * Enables tracing for the current request. Note that, you always need to propagate this into calls that you make
     * so that, they can keep passing on the flag to trace.
     *
     * Additionally, you may also use this property <code>com.netflix.tracing.allow.programmatic.trace.enabling</code>
     * to prevent enabling tracing programmatically.
     */
    void enableTracing();
}

/*
 * Records tracing annotations around each outbound rest client call, driven by the client's
 * execution callbacks. executionStarting creates a span for the target service, records a send
 * marker and stores the span id and send time in the client's sub-context. Both final callbacks go
 * through processEnd, which reads those values back and records a closing annotation on the same
 * span. The tracing context comes from the current request context. The thread's next span id set
 * at start is cleared in a finally block whenever processEnd returns a context.
 */
package com.netflix.tracing;

import com.netflix.client.ClientExecuteContext;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.niws.client.AbstractClientExceutionEventListener;
import com.netflix.niws.client.NFClientResponse;
import com.netflix.niws.client.RestClient;
import com.netflix.niws.client.http.HttpClientRequest;
import com.netflix.server.context.ContextSerializationException;
import com.netflix.server.context.CurrentRequestContext;
import com.netflix.server.context.RequestContext;
import com.netflix.tracing.spi.Annotation;
import com.netflix.tracing.spi.ClientMarkerAnnotations;
import com.netflix.tracing.spi.ClientMarkerErrorAnnotations;
import com.netflix.tracing.spi.CurrentTracerProvider;
import com.netflix.tracing.spi.Endpoint;
import com.netflix.tracing.spi.Span;
import com.netflix.tracing.spi.Tracer;
import com.netflix.tracing.spi.TracingContext;

import java.util.Map;

import javax.annotation.Nullable;

/**
 *
 * {@link AbstractClientExceutionEventListener} implementation that publishes tracing annotations to a
 * {@link Tracer} instance provided by {@link CurrentTracerProvider}.
 *
 *
 */
public class TracingExecutionEventListener extends AbstractClientExceutionEventListener {

    private static final ILog LOGGER = LogManager.getLogger(TracingExecutionEventListener.class);

    public static final String SPAN_ID_CTX_ATTR_NAME = "SPAN_ID";

    /**
     * Set at start when tracing is disabled; its presence alone, not its value, makes processEnd
     * skip recording and return null.
     */
    public static final String SKIP_PROCESSING_CTX_ATTR_FLAG = "SKIP_PROCESSING";

    public static final String SEND_TIME_CTX_ATTR_FLAG = "SEND_TIME";

    private final CurrentTracerProvider tracerProvider;

    private final RestClient restClient;

    public TracingExecutionEventListener(RestClient restClient, CurrentTracerProvider tracerProvider) {
        this.restClient = restClient;
        this.tracerProvider = tracerProvider;
    }

    @Override
    public void executionStarting(HttpClientRequest request, ClientExecuteContext context) {
        // The sub-context is keyed by this listener's rest client, so the start and end callbacks
        // of one execution see the same map.
        Map<String, Object> subContext = context.getSubContext(restClient);
        TracingContext tracingCtx = getTracingCtx();

        if (isDisabled(tracingCtx)) {
            subContext.put(SKIP_PROCESSING_CTX_ATTR_FLAG, true);
            return;
        }

        // Falls back to "unknown" when no target app was stored; any non-null value is turned into
        // text with String.valueOf.
        String serviceName = "unknown";

        Object serverId = subContext.get(ClientExecuteContext.TARGET_APP);
        if (null != serverId) {
            serviceName = String.valueOf(serverId);
        }

        Tracer currentTracer = tracerProvider.getCurrentTracer();

        Span nextSpan = new Span(new Endpoint(serviceName));

        currentTracer.addNewSpan(nextSpan);
        // Cache the span id in the context as well so that the response handling can recover it later on
        tracingCtx.setNextSpanIdForThisThread(nextSpan.getSpanId());
        subContext.put(SPAN_ID_CTX_ATTR_NAME, nextSpan.getSpanId());

        ClientMarkerAnnotations clientSendAnnotation = new ClientMarkerAnnotations(ClientMarkerAnnotations.MarkerType.ClientSend);
        // The stored send time comes from the same annotation that is recorded, so the closing
        // annotation built in processEnd carries the identical start time.
        subContext.put(SEND_TIME_CTX_ATTR_FLAG, clientSendAnnotation.getTimeOfOccurrence());
        currentTracer.record(nextSpan.getSpanId(), clientSendAnnotation);
    }

    @Override
    public void onFinalResponseReceived(HttpClientRequest request, NFClientResponse response, ClientExecuteContext context) {

        TracingContext tracingContext = null;
        try {
            tracingContext = processEnd(context, false, null);

        } finally {
            if (null != tracingContext) {
                tracingContext.clearNextSpanIdForThisThread();
            }
        }
    }

    @Override
    public void onFinalException(HttpClientRequest request, Throwable e, ClientExecuteContext context) {

        TracingContext tracingContext = null;
        try {
            tracingContext = processEnd(context, true, e);

        } finally {
            if (null != tracingContext) {
                tracingContext.clearNextSpanIdForThisThread();
            }
        }
    }

    private static boolean isDisabled(@Nullable TracingContext tracingCtx) {
        // A missing context is treated the same as one that reports itself disabled.
        return null == tracingCtx || !tracingCtx.isEnabled();
    }

    @Nullable
    private TracingContext processEnd(ClientExecuteContext context, boolean isError, @Nullable Throwable error) {
        Map<String, Object> subContext = context.getSubContext(restClient);
        Object skipProcessingObj = subContext.get(SKIP_PROCESSING_CTX_ATTR_FLAG);
        if (null == skipProcessingObj) {
            TracingContext tracingCtx = getTracingCtx();
            if (isDisabled(tracingCtx)) {
                // A disabled context is still returned, so the callers clear the thread's span id
                // whenever this value is non-null.
                return tracingCtx;
            }

            Tracer currentTracer = tracerProvider.getCurrentTracer();

            Long spanIdForTheOutboundCall = (Long) subContext.get(SPAN_ID_CTX_ATTR_NAME);
            Long sendTime = (Long) subContext.get(SEND_TIME_CTX_ATTR_FLAG);

            // Both values are written at start only after the span is created; if either is
            // absent, nothing is recorded and only an info line is logged.
            if (null != spanIdForTheOutboundCall && null != sendTime) {
                Annotation annotation;
                if (isError) {
                    // The error annotation carries the original send time and the throwable's
                    // message, which is null when no throwable was passed.
                    annotation = new ClientMarkerErrorAnnotations(sendTime, null != error ? error.getMessage() : null);
                } else {
                    annotation = new ClientMarkerAnnotations(sendTime.longValue());
                }
                currentTracer.record(spanIdForTheOutboundCall, annotation);
            } else {
                LOGGER.info("No span Id or start time found for a traced rest client call. Not populating tracing data for response recieved.");
            }
            return tracingCtx;
        }
        return null;
    }

    @Nullable
    private static TracingContext getTracingCtx() {
        TracingContext tracingCtx = null;
        try {
            RequestContext requestContext = CurrentRequestContext.get();
            // Reads the tracing context stored under the "TRACING_CTX" key; on a serialization
            // failure a warning is logged and null is returned, which callers treat as disabled.
            tracingCtx = requestContext.getContext("TRACING_CTX");
        } catch (ContextSerializationException e1) {
            LOGGER.warn("Error while getting the tracing context. NOT populating tracing data for this rest call.", e1);
        }
        return tracingCtx;
    }
}

/*
 * Finds, creates and stores the tracing context of the current request, and turns it to and from
 * text so it can travel with the request to other nodes. ensureAddToRequestContext runs when a
 * tracer is set and leaves a context in the request; getCurrentOrNewContext is what Span uses to
 * read one without storing anything. A shared instance is the serializer: it writes the context's
 * own id, the thread's next span id and the enabled flag, and reads them back so the sender's id
 * becomes the receiver's parent.
 */
package com.netflix.tracing.spi;

import com.google.common.base.Joiner;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.server.context.ContextSerializationException;
import com.netflix.server.context.ContextSerializer;
import com.netflix.server.context.CurrentRequestContext;
import com.netflix.server.context.RequestContext;

import java.util.regex.Pattern;

/**
 * Responsible for management of the {@link TracingContext} across it's lifecycle. The responsibilities include:
 *
 * <ul>
 <li>Serializing and deserializing tracing context when it's passed across spans</li>
 <li>Add a context to the request once the tracing implementation is initialized so that the context can be passed
 along inside a node as well as across nodes.</li>
 </ul>
 *
 *
 */
public class TracingContextManager implements ContextSerializer<TracingContext> {

    private static final ILog LOGGER = LogManager.getLogger(TracingContextManager.class);

    private static final int SER_VERSION = 1;

    private static final String SER_VAL_SEPARATOR = ",";
    /**
     * Single serializer instance passed to every getContext and addContext call here that takes
     * one.
     */
    private static final TracingContextManager serializer = new TracingContextManager(); // singleton
    private static final Pattern CTX_SER_VAL_SPLITTER = Pattern.compile(SER_VAL_SEPARATOR);

    /**
     * Runs under the request context's lock so two threads setting tracers for one request cannot
     * each create and store a different context.
     */
    static TracingContext ensureAddToRequestContext(Tracer tracer) {
        try {
            RequestContext requestContext = CurrentRequestContext.get();
            synchronized (requestContext) { /*Take a lock on the request context so that two threads don't overwrite
             the same tracing context.*/
                TracingContext context = requestContext.getContext(TracingContext.CTX_NAME, serializer);
                if (null != context) {
                    // An existing context is added back under the same name with this serializer,
                    // and that same object is returned.
                    requestContext.addContext(TracingContext.CTX_NAME, context, serializer);
                } else {
                    return initTracingContext(tracer);
                }
                return context;
            }
        } catch (ContextSerializationException e) {
            /*
            Not a fatal condition.
             */
            LOGGER.warn("Error while retrieving tracing context from request context. Assuming, it does not exist. ", e);
            // A read failure is treated as no context: a new one is created and stored, outside
            // the lock.
            return initTracingContext(tracer);
        }
    }

    /**
     * Unlike ensureAddToRequestContext, a context created here is not stored, so each call on a
     * request without one yields a new random span id with parent NO_PARENT_ID.
     */
    static TracingContext getCurrentOrNewContext() {
        TracingContext tracingContext;
        try {
            tracingContext = CurrentRequestContext.get().getContext(TracingContext.CTX_NAME);
            if (null != tracingContext) {
                return tracingContext;
            }
        } catch (ContextSerializationException e) {
            LOGGER.warn("Error while getting the tracing context, assuming it to be absent and creating a temporary" +
                                " context. This is more or less what you do NOT want for tracing to work properly.",
                        e);
        }

        tracingContext = new TracingContext(Span.newSpanId());
        LOGGER.debug("No tracing context found in the request, created a fresh context: " + tracingContext);
        return tracingContext;
    }

    private static TracingContext initTracingContext(Tracer tracer) {
        Span currentSpan = tracer.getCurrentSpan();
        // Takes the tracer's current span id if it has one, else a random id; the parent id is
        // NO_PARENT_ID, making this node a root.
        long spanId = null != currentSpan ? currentSpan.getSpanId() : Span.newSpanId();
        TracingContext context = new TracingContext(spanId);
        CurrentRequestContext.get().addContext(TracingContext.CTX_NAME, context, serializer);
        return context;
    }

    public int getVersion() {
        return SER_VERSION;
    }

    @Override
    public String serialize(TracingContext toSerialize) throws ContextSerializationException {
        // Set the next span id as the current span id for any spans originating for this context.
        final long newId = toSerialize.nextSpanIdForThisThread();
        // The thread's next span id is read, not changed, so repeated calls on one thread write
        // the same second value. Example: own id 42, next id 7, enabled true gives "42,7,true".
        return Joiner.on(SER_VAL_SEPARATOR).join(toSerialize.getThisSpanId(),
                                                 newId,
                                                 toSerialize.isEnabled());
    }

    @Override
    public TracingContext deserialize(String serialized, int version) throws ContextSerializationException {
        // Pattern.split drops trailing empty parts, so "42," yields one part and takes the
        // malformed branch.
        final String[] split = CTX_SER_VAL_SPLITTER.split(serialized);
        if (split.length < 2) { /*Atleast 2 values required to date*/
            LOGGER.warn("Tracing context de-serializer, version: " + getVersion() + " found malformed string: " +
                                serialized + " .Expected two parts after splitting on " + SER_VAL_SEPARATOR +
                                " but got " + split.length + " returning a new context with a fresh span id. This will break the" +
                                " call-chain and this node will be dangling as if its a root node."
            );
            return new TracingContext(Span.newSpanId());
        } else {
            try {
                final long parent = Long.parseLong(split[0]);
                final long newSpanId = Long.parseLong(split[1]);
                // The sender's own id becomes the parent and its next id becomes this node's id:
                // "42,7,true" gives parent 42, own id 7.
                TracingContext newCtx = new TracingContext(parent, newSpanId);
                if (split.length > 2) {
                    // Without a third part the flag stays false; Boolean.valueOf gives true only
                    // for "true" in any letter case.
                    newCtx.setEnabled(Boolean.valueOf(split[2]));
                }
                return newCtx;
            } catch (NumberFormatException e) {
                LOGGER.warn("Tracing context de-serializer, version: " + getVersion() + " found malformed string: " +
                                    serialized + " . Expected two long numbers after splitting on " +
                                    SER_VAL_SEPARATOR + " but one of them does not look like a number." +
                                    " Returning a new context with a fresh span id. This will break the" +
                                    " call-chain and this node will be dangling as if its a root node.", e);
                // Like the short-input branch, a bad number gives a root context with parent
                // NO_PARENT_ID and a random id.
                return new TracingContext(Span.newSpanId());
            }
        }
    }
}

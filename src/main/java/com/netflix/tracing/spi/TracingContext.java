/*
 * Carries a request's parent and own span ids, a tracing-enabled flag and a per-thread next span
 * id. The two ids are fixed at construction and the flag can change later. The next id lives in a
 * static thread local, so every context on one thread shares it.
 */
package com.netflix.tracing.spi;

/**
 * A tracing context that is propagated across the request boundaries within a node, from one server to another.
 *
 */
public class TracingContext {

    public static final long NO_PARENT_ID = 0;
    public static final String CTX_NAME = "TRACING_CTX";

    /**
     * A thread's first read, or first read after clearing, draws a random id from Span.newSpanId;
     * it then stays the same until set or cleared.
     */
    private static final ThreadLocal<Long> nextSpanId = new ThreadLocal<Long>() {
        @Override
        protected Long initialValue() {
            return Span.newSpanId();
        }
    };

    private final long parentSpanId;
    private final long thisSpanId;
    /**
     * Volatile so a flag set on one thread is seen by others reading the same context.
     */
    private volatile boolean enabled;

    public TracingContext(long thisSpanId) {
        this(NO_PARENT_ID, thisSpanId);
    }

    public TracingContext(long parentSpanId, long thisSpanId) {
        this.parentSpanId = parentSpanId;
        this.thisSpanId = thisSpanId;
    }

    public long getParentSpanId() {
        return parentSpanId;
    }

    public long getThisSpanId() {
        return thisSpanId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long nextSpanIdForThisThread() {
        return nextSpanId.get();
    }

    public void setNextSpanIdForThisThread(long nextSpanIdForThisThread) {
        nextSpanId.set(nextSpanIdForThisThread);
    }

    public void clearNextSpanIdForThisThread() {
        nextSpanId.remove();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("TracingContext");
        sb.append("{parentSpanId=").append(parentSpanId);
        sb.append(", thisSpanId=").append(thisSpanId);
        sb.append(", enabled=").append(enabled);
        sb.append('}');
        return sb.toString();
    }
}

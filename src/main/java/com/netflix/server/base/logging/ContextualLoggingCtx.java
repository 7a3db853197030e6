package com.netflix.server.base.logging;

import com.google.common.base.Preconditions;

import org.apache.log4j.Level;

/**
 * A contextual carrier. This context is serialized {@link ContextualLoggingCtxSerializer} to be passed on
 * all the downstream calls.
 *
 *
 */
public class ContextualLoggingCtx {

    /**
     * Never null, and fixed after construction. Changing the level requires a new context.
     */
    private Level logLevel;

    public ContextualLoggingCtx(Level level) {
        Preconditions.checkNotNull(level);

        logLevel = level;
    }

    /**
     * @return The log level at which this request's logging was enabled.
     *         If a downstream call needs contextual logging, it should enable contextual logging at this level.
     */
    public Level getLogLevel() {
        return logLevel;
    }
}

package com.netflix.server.base.logging;

import com.netflix.blitz4j.LoggingContext;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.server.context.ContextSerializationException;
import com.netflix.server.context.CurrentRequestContext;

import org.apache.log4j.Level;

/**
 * A helper to provide APIs to contextually debug logging based on the incoming request.
 *
 * Once this context is set on a request, it is passed on to all downstream calls (along with
 * all the other contexts) and only those downstream calls that can be contextually logged are logged at the
 * level specified in the context.
 *
 */
public class ContextualLoggingHelper {

    private static final ILog LOGGER = LogManager.getLogger(ContextualLoggingHelper.class);

    /**
     * The name of the contextual logging in {@link CurrentRequestContext}
     */
    public static final String CONTEXTUAL_LOGGING_CTX_NAME = "contextual_logging_ctx";

    private static final ContextualLoggingCtxSerializer serializer = new ContextualLoggingCtxSerializer();

    /**
     * Start (or enable) contextual logging for ALL the downstream calls.
     *
     * If contextual logging context is already setup for downstream calls, then the log level for logging will be
     * changed to the passed level.
     * The level is changed only if the passed level is different than the current log level.
     *
     * @param level Log level at which logging should be enabled.
     */
    public static void startContextualLogging(Level level) {
        // A ContextSerializationException is logged and swallowed, so the caller gets no signal
        // that logging was not started.
        try {
            // Throws ClassCastException if a different type is stored under this name. That
            // exception is not caught here.
            ContextualLoggingCtx context = (ContextualLoggingCtx) CurrentRequestContext.get().getContext(CONTEXTUAL_LOGGING_CTX_NAME);
            if (null != context) {
                if (context.getLogLevel().equals(level)) {
                    return; // Already desired level is set.
                }
                LOGGER.info("Contextual logging already set at level: " + context.getLogLevel() +
                            ", overriding to level: " + level + " as requested.");
                // A new context is built because the level cannot be changed in place. A null
                // level makes the constructor throw NullPointerException, which escapes this
                // method.
                context = new ContextualLoggingCtx(level);
            } else {
                context = new ContextualLoggingCtx(level);
            }

            // The level is applied on this node first and then added to the request context, so
            // both local logging and downstream calls use the new level.
            enableInLoggingContext(context);

            CurrentRequestContext.get().addContext(CONTEXTUAL_LOGGING_CTX_NAME, context, serializer);
            LOGGER.debug("Enabled contextual logging at level: " + context.getLogLevel());
        } catch (ContextSerializationException e) {
            LOGGER.error("Failed to retrieve the current contextual logging context: " + CONTEXTUAL_LOGGING_CTX_NAME +
                         ", assuming no contextual logging is enabled for this request.", e);
        }
    }

    /**
     * Enables contextual logging locally at the log level found in the contextual logging context of the
     * current request. Does nothing if no such context is present.
     *
     * <b>NOTE</b> : This does not add the contextual logging context to the current request, it only enables
     *               contextual logging for this service node.
     */
    public static void enableContextualLoggingLocally() {
        try {
            ContextualLoggingCtx context = (ContextualLoggingCtx) CurrentRequestContext.get().getContext(CONTEXTUAL_LOGGING_CTX_NAME);
            if (null != context) {
                enableInLoggingContext(context);
            } else {
                LOGGER.info("Contextual logging is not enabled for this request, ignoring the enable contextual logging call.");
            }
        } catch (ContextSerializationException e) {
            LOGGER.error("Failed to retrieve the current contextual logging context: " + CONTEXTUAL_LOGGING_CTX_NAME +
                         ", NOT enabling contextual logging for this service node.", e);
        }
    }

    /**
     * Returns true if the contextual logging is enabled. Contextual logging is considered enabled if the context is present
     * irrespective of whether contextual logging was successfully enabled or not. Therefore, for example, if no loggers were
     * configured upstream for contextual logging and this is true, then the caller application should use
     * {@link #enableContextualLoggingLocally()} to actually enable contextual logging.
     */
    public static boolean isContextualLoggingEnabled() {
        try {
            ContextualLoggingCtx context = (ContextualLoggingCtx) CurrentRequestContext.get().getContext(CONTEXTUAL_LOGGING_CTX_NAME);
            // Presence of the context alone counts, even if the local logging level was never set.
            return null != context;
        } catch (ContextSerializationException e) {
            LOGGER.error("Failed to retrieve the current contextual logging context: " + CONTEXTUAL_LOGGING_CTX_NAME +
                         ". Assuming that the contextual logging is not enabled.", e);
        }

        return false;
    }

    private static void enableInLoggingContext(ContextualLoggingCtx context) {
        // This is the only step that changes logging on this node; the request context only
        // carries the level.
        LoggingContext.getInstance().setContextLevel(context.getLogLevel());
    }
}

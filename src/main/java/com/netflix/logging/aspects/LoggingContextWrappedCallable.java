package com.netflix.logging.aspects;

import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * A callable wrapper that should be used for relaying the logging context for callables. The logging
 * context captured at construction is set while the wrapped callable runs, and the previous context
 * of the executing thread is restored afterwards
 *
 * @param <V> the return type
 */
public class LoggingContextWrappedCallable<V> implements Callable<V> {

    private static final ILog LOG = LogManager.getLogger(LoggingContextWrappedCallable.class);

    /**
     * The saved logging context
     */
    private volatile Map<String, Object> savedLoggingContext;

    /**
     * The user callable
     */
    private volatile Callable<V> callable;

    /**
     * The constructor
     *
     * @param userCallable user provided callable
     */
    public LoggingContextWrappedCallable(Callable<V> userCallable) {
        this.callable = userCallable;
        // Captured on the constructing thread, so the context relayed is the one present when the
        // wrapper is built, not when it runs.
        this.savedLoggingContext = getLoggingContext();
    }

    @Override
    public V call() throws Exception {
        // The executing thread's own context is saved first and restored in finally, even when the
        // callable throws.
        Map<String, Object> oldMDC = getLoggingContext();
        setLoggingContext(savedLoggingContext);
        try {
            return callable.call();
        } finally {
            setLoggingContext(oldMDC);
        }
    }

    /**
     * Will set the logging context key value pairs by calling {@link LoggingAspect#setLoggingContext(String, Object, boolean)}
     * for each logging key values. Any setting errors will be swallowed after
     * logging the errors to the log file
     *
     * @param loggingMDCKeyValues the values to set as the logging context
     */
    private void setLoggingContext(Map<String, Object> loggingMDCKeyValues) {
        try {
            // Clearing first drops keys that are not in the map, so the thread ends up holding
            // exactly these entries. Keys are already full MDC names, hence usePrefix false. A
            // failing key is logged and skipped.
            LoggingAspect.clearLoggingContext();
            for (String key : loggingMDCKeyValues.keySet()) {
                try {
                    LoggingAspect.setLoggingContext(key, loggingMDCKeyValues.get(key), false);
                } catch (Throwable t) {
                    LOG.error("Unexpected error", t);
                }
            }
        } catch (Throwable th) {
            LOG.error("Unexpected error", th);
        }
    }

    /**
     * Will gather the keys and values from the logging context and will return
     * them in a map. Any error encountered will be swallowed after it has been
     * logged. This might lead to an empty result
     *
     * @return the logging context key value pairs
     */
    private Map<String, Object> getLoggingContext() {
        final Map<String, Object> loggingMDCKeyValues = new HashMap<String, Object>();
        try {
            Set<String> contextSet = LoggingAspect.getContextSet();
            if (contextSet != null) {
                // Copied so the snapshot stays fixed while the live per-thread set changes. Values
                // are read by full key, and a null value is later skipped on restore.
                Set<String> loggingMDCKeys = new HashSet<String>(contextSet);
                if (loggingMDCKeys != null) {
                    for (Iterator<String> it = loggingMDCKeys.iterator(); it.hasNext(); ) {
                        final String key = it.next();
                        loggingMDCKeyValues.put(key, LoggingAspect.getLoggingContext(key, false));
                    }
                }
            }
        } catch (Throwable t) {
            LOG.error("Unexpected error", t);
        }
        return loggingMDCKeyValues;
    }
}

/*
 * Decides whether a failed REST request may be retried, and whether an exception or HTTP status
 * should count toward tripping a circuit. The shared default instance and the per-client instances
 * built by get each read a comma-separated status-code list from a dynamic property. A
 * client-specific key takes precedence over a global one, and a callback reparses the list
 * whenever the property changes. The exception checks walk the cause chain, examining at most ten
 * throwables, so wrapped low-level errors are still recognised.
 */
package com.netflix.niws.client;

import com.google.common.base.Splitter;
import com.google.common.collect.Sets;
import com.netflix.config.ChainedDynamicProperty;
import com.netflix.config.DynamicStringProperty;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Set;

import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface RetryHandler {

    /**
     * Built by the no-argument constructor, so it reads only the global status-code property and
     * never a client-specific key.
     */
    public static final DefaultRetryHandler DEFAULT_RETRY_HANDLER = new DefaultRetryHandler();

    /**
     * SameServer tells whether the retry would go to the same server; for GET it decides whether a
     * throttled request may be retried.
     */
    public boolean isRetriableException(RestClient.Verb verb, Throwable cause, boolean SameServer);

    public boolean isCircuitTrippingException(Throwable cause);

    public boolean isCircuitTrippingStatus(int statusCode);

    public static class DefaultRetryHandler implements RetryHandler {
        /**
         * Resolves the client-specific key first and falls back to CHAINED_DEFAULT_PROPERTY when
         * that key is unset.
         */
        private final ChainedDynamicProperty.StringProperty statusCodesProperty;
        /**
         * Volatile and replaced wholesale rather than mutated, so a set published by the change
         * callback is seen whole by threads calling isCircuitTrippingStatus.
         */
        private volatile Set<Integer> circuitTrippingStatusCodes = Sets.newHashSet();
        private static Logger logger = LoggerFactory.getLogger(DefaultRetryHandler.class);
        /**
         * Global fallback; when neither key is set, only status 503 trips the circuit.
         */
        private static final DynamicStringProperty CHAINED_DEFAULT_PROPERTY =
                new DynamicStringProperty("niws.client.CircuitTrippingStatusCodes", "503"); // based on 'niws.client.CircuitTrippingStatusCodes' by default;

        /**
         * Returns a new instance on every call, and each instance registers its own change
         * callback on its property.
         */
        public static DefaultRetryHandler get(String restClientName) {
            return new DefaultRetryHandler(restClientName);
        }

        private DefaultRetryHandler() {
            statusCodesProperty = new ChainedDynamicProperty.StringProperty(CHAINED_DEFAULT_PROPERTY);
            init();
        }

        private DefaultRetryHandler(String restClientName) {
            // For a client named foo, the key foo.niws.client.CircuitTrippingStatusCodes is
            // consulted before the global one.
            statusCodesProperty = new ChainedDynamicProperty.StringProperty(restClientName + ".niws.client.CircuitTrippingStatusCodes", CHAINED_DEFAULT_PROPERTY);
            init();
        }

        private void init() {
            // add callback to update circuitTrippingStatusCodes when the property is changed
            statusCodesProperty.addCallback(new Runnable() {
                public void run() {
                    updateCircuitTrippingStatusCodes();
                }
            });
            // Fills the set immediately so isCircuitTrippingStatus works before any property
            // change fires.
            updateCircuitTrippingStatusCodes();
        }

        private final void updateCircuitTrippingStatusCodes() {
            String value = statusCodesProperty.get();
            // Built in a local set and assigned in one step at the end, so readers never observe a
            // half-filled set; a null property value yields an empty set.
            Set<Integer> newCodes = Sets.newHashSet();
            if (value != null) {
                // Example: "503, 504,abc" splits to 503, 504 and abc; abc fails to parse, is
                // logged and skipped, leaving {503, 504}.
                for (String s : Splitter.on(",").trimResults().split(value)) {
                    try {
                        Integer code = Integer.parseInt(s);
                        newCodes.add(code);
                    } catch (Exception e) {
                        logger.error("Unable to convert to status code " + s, e);
                    }
                }
            }
            circuitTrippingStatusCodes = newCodes;
        }

        public boolean isRetriableException(RestClient.Verb verb, Throwable cause, boolean SameServer) {
            if (cause instanceof NIWSClientException) {
                NIWSClientException e = (NIWSClientException) cause;
                NIWSClientException.ErrorType errorType = e.getErrorType();
                // For GET, every NIWSClientException is retriable except server throttling, which
                // is retried only when the next attempt targets a different server.
                if (verb == RestClient.Verb.GET) {

                    if (errorType == NIWSClientException.ErrorType.SERVER_THROTTLED) {
                        return !SameServer;
                    }
                    return true;
                } else {
                    // For any other verb, only a connect failure reported by the client layer
                    // permits a retry.
                    if (errorType == NIWSClientException.ErrorType.CONNECT_EXCEPTION) {
                        return true;
                    }
                    return false;
                }
            } else {
                // If not a NIWSClientException, i.e. an Exception occurred at lower layers, then we would like to look for certain
                // cases to retry.
                if (verb == RestClient.Verb.GET) {
                    // Lower-layer exceptions on GET are always treated as retriable.
                    return true;
                } else {
                    // only retry for exception in connecting and in connection pool
                    return isConnectException(cause) || isHttpClientInterimException(cause);
                }

            }
        }

        public boolean isCircuitTrippingException(Throwable cause) {
            // A chain holding a SocketTimeoutException trips the circuit unless it also holds a
            // no-response or pool-timeout exception, which excludes it.
            return (isConnectException(cause) || isSocketTimeoutException(cause)) && !isHttpClientInterimException(cause);
        }

        public boolean isCircuitTrippingStatus(int statusCode) {
            // Checks against the most recently parsed set; the int is autoboxed for the lookup.
            return circuitTrippingStatusCodes.contains(statusCode);
        }

        public static boolean isSocketTimeoutException(Throwable cause) {
            int levelCount = 0;
            // The counter caps the walk at ten throwables, which also ends the loop on cyclic
            // cause chains.
            while (cause != null && levelCount < 10) {
                if (cause instanceof SocketTimeoutException) {
                    return true;
                } else {
                    cause = cause.getCause();
                }
                levelCount++;
            }
            return false;
        }

        public static boolean isHttpClientInterimException(Throwable cause) {
            int levelCount = 0;
            while (cause != null && levelCount < 10) {
                // Matches the HttpClient 4 types and their counterparts in the
                // org.apache.commons.httpclient package.
                if (cause instanceof NoHttpResponseException || cause instanceof org.apache.commons.httpclient.NoHttpResponseException
                        || cause instanceof ConnectionPoolTimeoutException ||
                        cause instanceof org.apache.commons.httpclient.ConnectionPoolTimeoutException) {
                    return true;
                } else {
                    cause = cause.getCause();
                }
                levelCount++;
            }
            return false;
        }

        public static boolean isConnectException(Throwable cause) {
            int levelCount = 0;
            while (cause != null && levelCount < 10) {
                // SocketException also covers subclasses such as java.net.ConnectException.
                if (cause instanceof SocketException || cause instanceof ConnectTimeoutException ||
                        cause instanceof org.apache.commons.httpclient.ConnectTimeoutException) {
                    return true;
                } else {
                    cause = cause.getCause();
                }
                levelCount++;
            }
            return false;
        }
    }
}

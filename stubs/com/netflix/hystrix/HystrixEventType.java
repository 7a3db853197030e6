/*
 * Stand-in for the outside circuit-breaker library's event types, recorded per command execution.
 */
package com.netflix.hystrix;

public enum HystrixEventType {
    SUCCESS, FAILURE, TIMEOUT, SHORT_CIRCUITED, THREAD_POOL_REJECTED, SEMAPHORE_REJECTED,
    FALLBACK_SUCCESS, FALLBACK_FAILURE, FALLBACK_REJECTION, EXCEPTION_THROWN, RESPONSE_FROM_CACHE
}

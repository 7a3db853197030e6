package com.netflix.platform.dependencycommand;

import com.netflix.hystrix.HystrixEventType;

import org.junit.Test;

/**
 * Type of events that are recorded when executing {@link NFDependencyCommand}s.
 * <p>
 * Contains all of the events from {@link HystrixEventType} but additionally has {@link #COLLAPSED} to annotate when
 * the command was executed as a collapsed request (see {@link NFDependencyCommandCollapser}).
 * 
 */
public enum NFDependencyCommandEventType
{
    /* Command Execution Events */
    SUCCESS, FAILURE, TIMEOUT, SHORT_CIRCUITED, THREAD_POOL_REJECTED, SEMAPHORE_REJECTED,

    /* Command Fallback Execution Events */
    FALLBACK_SUCCESS, FALLBACK_FAILURE, FALLBACK_REJECTION,

    /* Command meta events */
    EXCEPTION_THROWN, RESPONSE_FROM_CACHE,

    /* NFDependencyCommand can be collapsed and executed as a collapsed request */
    COLLAPSED;

    /**
     * @exclude
     * Ensure we can lookup all HystrixEventType values by string.
     */
    public static class UnitTest
    {

        @Test
        public void testContainsAllHystrixEvents()
        {
            // valueOf throws IllegalArgumentException for an unknown name. This test fails
            // whenever a HystrixEventType has no constant here with exactly the same name.
            // COLLAPSED has no Hystrix counterpart.
            for (HystrixEventType hystrixEventType : HystrixEventType.values())
            {
                // this will throw an exception if not found
                NFDependencyCommandEventType.valueOf(hystrixEventType.name());
            }
        }
    }
}

/*
 * Tests how LoggingAspect keeps per-thread logging context in the log4j MDC. One test gives a
 * worker thread its own requestId, then checks that a LoggingContextWrappedCallable built on the
 * calling thread sees the caller's context while it runs on the worker, and that the worker's own
 * value is back afterwards. The other test checks what clearing removes and what it keeps.
 */
package com.netflix.logging.aspects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.MDC;
import org.junit.After;
import org.junit.Test;

import com.netflix.blitz4j.LoggingContext;
import com.netflix.logging.LogManager;

public class LoggingAspectTest {

    /**
     * There is only one thread, so every task in a test runs on the same worker, and context set
     * there persists from one task to the next.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @After
    public void tearDown() {
        // Clears the test thread's context so that keys set in one test cannot be seen by the
        // next.
        LoggingAspect.clearLoggingContext();
        worker.shutdownNow();
    }

    @Test
    public void wrappedCallableCarriesTheCallersContextAndRestoresTheWorkers() throws Exception {
        // the worker thread has a context of its own
        worker.submit(new Runnable() {
            public void run() {
                LoggingAspect.setLoggingContext("requestId", "worker");
            }
        }).get();

        LoggingAspect.setCountry("CA");
        LoggingAspect.setLoggingContext("requestId", "caller");
        // Keys set through the aspect are stored in the MDC under the "loggingcontext." prefix.
        assertEquals("caller", MDC.get("loggingcontext.requestId"));
        Callable<String> wrapped = new LoggingContextWrappedCallable<String>(new Callable<String>() {
            public String call() {
                return LoggingAspect.getLoggingContext("requestId") + "/" + LoggingAspect.getOrSetCountryId();
            }
        });
        // The country id for "CA" is asserted to be 3, so the country travels with the requestId.
        assertEquals("caller/3", worker.submit(wrapped).get());

        assertEquals("worker", worker.submit(new Callable<Object>() {
            public Object call() {
                return LoggingAspect.getLoggingContext("requestId");
            }
        }).get());
    }

    @Test
    public void clearingRemovesOnlyTheKeysSetThroughTheAspectAndTheContextLevel() {
        MDC.put("other", "kept");
        LoggingAspect.setLoggingContext("user", "u1");
        // With the false flag the key is stored without the prefix, which is why it appears below
        // as plain "raw".
        LoggingAspect.setLoggingContext("raw", "r1", false);
        LoggingAspect.setContextLevel(LogManager.Level.DEBUG);
        assertEquals(org.apache.log4j.Level.DEBUG, MDC.get(LoggingContext.CONTEXT_LEVEL));
        assertEquals("r1", LoggingAspect.getLoggingContext("raw", false));

        LoggingAspect.clearLoggingContext();
        assertNull(MDC.get("loggingcontext.user"));
        assertNull(MDC.get("raw"));
        assertNull(MDC.get(LoggingContext.CONTEXT_LEVEL));
        assertEquals("kept", MDC.get("other"));
        MDC.remove("other");
    }
}

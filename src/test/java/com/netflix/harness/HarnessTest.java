/*
 * Runs a Harness over an ExecutedTestClient whose produced clients share one call counter: the
 * third start throws, the fourth sleeps for ten seconds, and every other start returns "ok" with a
 * reported time of 5 ms. The test then checks the counts of results, timeouts and errors, the time
 * figures in the HarnessSummary, and that at least one produced client was closed.
 */
package com.netflix.harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class HarnessTest {

    @Test
    public void runCountsResultsErrorsAndTimeouts() throws Exception {
        final AtomicInteger calls = new AtomicInteger();
        final AtomicInteger closed = new AtomicInteger();
        // The counters live outside the producer, so call numbers run on across every client it
        // produces.
        TestClient<String> client = new ExecutedTestClient<String>(new ExecutedTestClient.Producer<String>() {
            @Override
            public TestClient<String> produce() {
                return new TestClient<String>() {
                    @Override
                    public java.util.concurrent.Future<? extends TestResult<String>> start() throws Exception {
                        final int n = calls.incrementAndGet();
                        if (n == 3) {
                            throw new IllegalStateException("refused");
                        }
                        java.util.concurrent.FutureTask<TestResult<String>> task =
                                new java.util.concurrent.FutureTask<TestResult<String>>(new java.util.concurrent.Callable<TestResult<String>>() {
                                    @Override
                                    public TestResult<String> call() throws Exception {
                                        if (n == 4) {
                                            Thread.sleep(10000);
                                        }
                                        return new TestResult<String>() {
                                            @Override
                                            public String getResult() {
                                                return "ok";
                                            }

                                            @Override
                                            public long getTime(TimeUnit timeUnit) {
                                                // Each result reports 5 ms whatever it really took,
                                                // which makes the summary's time figures exact.
                                                return timeUnit.convert(5, TimeUnit.MILLISECONDS);
                                            }
                                        };
                                    }
                                });
                        // run executes the callable on the calling thread before the future is
                        // returned, so the fourth start itself blocks in the sleep.
                        task.run();
                        return task;
                    }

                    @Override
                    public void close() {
                        closed.incrementAndGet();
                    }
                };
            }
        });
        // The assertions add up to five starts: calls 1, 2 and 5 give results, call 3 an error,
        // and call 4 a timeout that is also counted among the errors.
        Harness<String> harness = Harness.make("test", client, 5, 500).execute();
        HarnessSummary<String> summary = HarnessSummary.make(harness);
        assertEquals(3, harness.getStatistics().getN());
        assertEquals(1, harness.getTimeoutQty());
        assertEquals(2, harness.getErrors().size()); // the refused start and the cancelled slow one
        // Three results of 5 ms each give a minimum of 5 and a total of 15, compared as the
        // summary's strings.
        assertEquals("5", summary.getValue("Min Time"));
        assertEquals("15", summary.getValue("Total Time"));
        assertTrue(summary.getFieldNames().contains("Mean Heap"));
        assertTrue(closed.get() >= 1);
    }
}

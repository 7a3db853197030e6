/*
 * Runs a load test once. It starts testQty requests back to back through the supplied client, then
 * waits on each returned future, recording the time each result reports in nanoseconds and
 * collecting every failure. A separate single thread sleeps for the timeout and then cancels each
 * request still unfinished, counting it as a timeout. The waiting loop then sees that cancellation
 * as an error too. A SystemSampler runs alongside for the whole run. After execute returns,
 * results are read through the getters, which hand out copies.
 */
package com.netflix.harness;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;

/**
 * Main testing harness. Given a test client and a test qty, executes the test.
 * Supply a test client that implements {@link TestClient}. Calling {@link #execute()} actually runs
 * the test. Results can be obtained via {@link #getStatistics()} or {@link #getErrors()}
 */
public class Harness<R>
{
    private final String   name;

    private final TestClient<R>    client;
    private final int              testQty;
    private final int              timeout;
    /**
     * Filled only at the end of execute, in one addAll from a local list.
     */
    private final List<Throwable>  errors = Lists.newArrayList();

    private final AtomicBoolean             testHasRun = new AtomicBoolean(false);
    private final SummaryStatistics         statistics = new SummaryStatistics();
    private final AtomicInteger             timeoutQty = new AtomicInteger();
    private final SystemSampler             sampler = new SystemSampler();

    public static <R> Harness<R> make(String name, TestClient<R> client, int testQty, int timeout)
    {
        return new Harness<>(name, client, testQty, timeout);
    }

    public Harness(String name, TestClient<R> client, int testQty, int timeout)
    {
        this.name = name;
        this.client = client;
        this.testQty = testQty;
        this.timeout = timeout;
    }

    public Harness<R> execute()
    {
        // compareAndSet makes execute one-shot even under concurrent calls, since the sampler and
        // the client cannot be reused after a run.
        if ( !testHasRun.compareAndSet(false, true) )
        {
            throw new IllegalStateException("Test has already run");
        }

        sampler.start();

        final List<Future<? extends TestResult<R>>>    requests = Lists.newArrayList();
        List<Throwable>                  localErrors = Lists.newArrayList();

        for ( int i = 0; i < testQty; ++i )
        {
            try
            {
                // A start that throws is recorded as an error and yields no future, so that
                // request is neither timed nor checked for timeout.
                Future<? extends TestResult<R>> f = client.start();
                requests.add(f);
            }
            catch ( Exception e )
            {
                localErrors.add(e);
            }
        }

        ExecutorService timeoutChecker = Executors.newSingleThreadExecutor();
        timeoutChecker.submit
        (
            new Callable<Void>()
            {
                @Override
                public Void call() throws Exception
                {
                    try
                    {
                        // Sleep takes milliseconds, and the timeout counts from when the last
                        // request was started, not from the first.
                        Thread.sleep(timeout);
                        for ( Future<? extends TestResult<R>> future : requests )
                        {
                            if ( !future.isDone() )
                            {
                                timeoutQty.incrementAndGet();
                                // A cancelled future's get throws below, so each timed-out request
                                // is also counted among the errors.
                                future.cancel(true);
                            }
                        }
                    }
                    catch ( InterruptedException e )
                    {
                        // The interrupt comes from shutdownNow when every result arrived before
                        // the timeout; returning here ends the checker without cancelling
                        // anything.
                        Thread.currentThread().interrupt();
                    }
                    return null;
                }
            }
        );

        // Futures are awaited in start order with no limit of their own, so this loop ends only
        // when each request finishes or the checker cancels it.
        for ( Future<? extends TestResult<R>> responseFuture : requests )
        {
            try
            {
                TestResult<R> result = responseFuture.get();
                // Only successful results feed the statistics, and in nanoseconds: for example, a
                // 2 ms request adds 2,000,000.
                statistics.addValue(result.getTime(TimeUnit.NANOSECONDS));
            }
            catch ( InterruptedException e )
            {
                Thread.currentThread().interrupt();
                // If the harness thread is interrupted, waiting stops early, the remaining futures
                // go unrecorded, and the flag is restored for the caller.
                break;
            }
            catch ( Throwable e )
            {
                localErrors.add(e);
            }
        }
        sampler.stop();

        errors.addAll(localErrors);

        // Reached only after every future was awaited; if the timeout has not yet elapsed, this
        // interrupts the checker's sleep so no late cancellation or timeout count happens.
        timeoutChecker.shutdownNow();
        client.close();

        return this;
    }

    public SummaryStatistics getThreadStats()
    {
        return sampler.getThreadStats();
    }

    public SummaryStatistics getHeapMemoryStats()
    {
        return sampler.getHeapMemoryStats();
    }

    public SummaryStatistics getNonHeapMemoryStats()
    {
        return sampler.getNonHeapMemoryStats();
    }

    public SummaryStatistics getStatistics()
    {
        // Handing out a copy lets callers read or add to it without changing the harness's own
        // statistics.
        return statistics.copy();
    }

    public Collection<Throwable> getErrors()
    {
        return ImmutableList.copyOf(errors);
    }

    public int getTimeoutQty()
    {
        return timeoutQty.get();
    }

    public String getName()
    {
        return name;
    }
}

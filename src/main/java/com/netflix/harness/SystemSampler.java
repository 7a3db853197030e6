/*
 * Periodically records the JVM's live thread count and its used heap and non-heap memory while a
 * test runs. start launches a loop on its own thread that sleeps one period and then takes a
 * sample, until stop interrupts it. The getters return copies of the accumulated statistics. An
 * instance is single-use: start and stop may each be called once, in that order. sample and the
 * getters synchronize on the instance, so a copy never sees a half-taken sample.
 */
package com.netflix.harness;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;

public class SystemSampler
{
    private final ExecutorService               service = Executors.newSingleThreadExecutor();
    private final SummaryStatistics             threadStats = new SummaryStatistics();
    private final SummaryStatistics             heapMemoryStats = new SummaryStatistics();
    private final SummaryStatistics             nonHeapMemoryStats = new SummaryStatistics();
    private enum State
    {
        LATENT,
        STARTED,
        STOPPED
    }

    /**
     * The only allowed path is LATENT, then STARTED, then STOPPED, enforced by the compareAndSet
     * checks in start and stop.
     */
    private final AtomicReference<State>    state = new AtomicReference<>(State.LATENT);
    private final int                       samplePeriod;

    private static final int                DEFAULT_PERIOD_IN_MS = 1000;

    public SystemSampler()
    {
        this(DEFAULT_PERIOD_IN_MS);
    }

    public SystemSampler(int samplePeriodMs)
    {
        samplePeriod = samplePeriodMs;
    }

    public void start()
    {
        if ( !state.compareAndSet(State.LATENT, State.STARTED) )
        {
            throw new IllegalStateException();
        }
        service.submit
        (
            new Callable<Void>()
            {
                @Override
                public Void call() throws Exception
                {
                    // The first sample comes one period after start, so a run shorter than the
                    // period (1000 ms by default) records no samples.
                    while ( !Thread.interrupted() )
                    {
                        try
                        {
                            Thread.sleep(samplePeriod);
                        }
                        catch ( InterruptedException e )
                        {
                            // An interrupt during the sleep ends the loop without taking a sample.
                            Thread.currentThread().interrupt();
                            return null;
                        }
                        sample();
                    }
                    return null;
                }
            }
        );
    }

    public void stop()
    {
        if ( !state.compareAndSet(State.STARTED, State.STOPPED) )
        {
            throw new IllegalStateException();
        }
        // shutdownNow interrupts the sampling thread. A sample already in progress still
        // completes, and the loop then exits at its next check or sleep.
        service.shutdownNow();
    }

    public synchronized SummaryStatistics getThreadStats()
    {
        return threadStats.copy();
    }

    public synchronized SummaryStatistics getHeapMemoryStats()
    {
        return heapMemoryStats.copy();
    }

    public synchronized SummaryStatistics getNonHeapMemoryStats()
    {
        return nonHeapMemoryStats.copy();
    }

    private synchronized void sample()
    {
        MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        threadStats.addValue(threadMXBean.getThreadCount());
        // Used bytes are divided by 1,000,000, giving decimal megabytes: for example, 52,428,800
        // bytes is recorded as 52.4288.
        heapMemoryStats.addValue(memoryMXBean.getHeapMemoryUsage().getUsed() / 1000000.0);
        nonHeapMemoryStats.addValue(memoryMXBean.getNonHeapMemoryUsage().getUsed() / 1000000.0);
    }
}

/*
 * Wraps a future and measures how long callers spend blocked in its get methods. Cancellation and
 * state queries pass straight through. Each get adds its elapsed wall time to a running total,
 * which getTime converts to the requested unit.
 */
package com.netflix.harness;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

public class TimedFuture<T> implements Future<T>
{
    private final Future<T>                 implementation;
    /**
     * Accumulates every get call, including repeats and calls that throw, so it measures waiting
     * time rather than the task's own duration. Atomic because several threads may wait at once.
     */
    private final AtomicLong                nanos = new AtomicLong(0);

    public TimedFuture(Future<T> implementation)
    {
        this.implementation = implementation;
    }
    
    @Override
    public boolean cancel(boolean mayInterruptIfRunning)
    {
        return implementation.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled()
    {
        return implementation.isCancelled();
    }

    @Override
    public boolean isDone()
    {
        return implementation.isDone();
    }

    @Override
    public T get() throws InterruptedException, ExecutionException
    {
        long start = System.nanoTime();
        try
        {
            return implementation.get();
        }
        finally
        {
            // Added in finally, so a get that fails, times out or is interrupted still counts its
            // waiting time.
            nanos.addAndGet(System.nanoTime() - start);
        }
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
    {
        long start = System.nanoTime();
        try
        {
            return implementation.get(timeout, unit);
        }
        finally
        {
            nanos.addAndGet(System.nanoTime() - start);
        }
    }
    
    public long getTime(TimeUnit unit)
    {
        // convert truncates: for example, 1,999,999 ns read in milliseconds gives 1.
        return unit.convert(nanos.get(), TimeUnit.NANOSECONDS);
    }
}

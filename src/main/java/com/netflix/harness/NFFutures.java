/*
 * Adapts a future to another result type by applying a function when the result is fetched. The
 * returned future forwards cancellation and state queries to the source. It calls the function on
 * every get, so the function runs once per get call, not once per result.
 */
package com.netflix.harness;

import com.google.common.base.Function;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class NFFutures
{
    public static <F, T> Future<T> transform(final Future<F> fromFuture, final Function<? super F, ? extends T> function)
    {
        return new Future<T>()
        {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning)
            {
                return fromFuture.cancel(mayInterruptIfRunning);
            }

            @Override
            public boolean isCancelled()
            {
                return fromFuture.isCancelled();
            }

            @Override
            public boolean isDone()
            {
                return fromFuture.isDone();
            }

            @Override
            public T get() throws InterruptedException, ExecutionException
            {
                // Exceptions from the source get pass through unchanged; the function only ever
                // sees successful results.
                return function.apply(fromFuture.get());
            }

            @Override
            public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
            {
                // The timeout bounds only the wait on the source, not the time spent in the
                // function.
                return function.apply(fromFuture.get(timeout, unit));
            }
        };
    }

    private NFFutures()
    {
    }
}

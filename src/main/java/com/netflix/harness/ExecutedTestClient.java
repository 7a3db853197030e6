/*
 * Wraps other test clients so that each start call takes the next client from a producer, waits
 * for that client's result on a pooled thread, and then closes the client. The list constructor
 * hands clients out in list order, so start can be called at most as many times as the list has
 * entries before the iterator throws. close stops the pool's threads by interrupting them.
 */
package com.netflix.harness;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ExecutedTestClient<R> implements TestClient<R> {

    private final ExecutorService       service = Executors.newCachedThreadPool();
    private final Producer<R>         producer;

    public ExecutedTestClient( Producer<R> producer )
    {
        this.producer = producer;
    }

    public ExecutedTestClient( final List<? extends TestClient<R>> clients )
    {
        final Iterator<? extends TestClient<R>> iterator = clients.iterator();
        producer = new Producer<R>()
        {
            @Override
            public TestClient<R> produce()
            {
                // Successive start calls share this one iterator, so each listed client is used
                // once.
                return iterator.next();
            }
        };
    }

    @Override
    public Future<TestResult<R>> start() throws Exception
    {
        // The client is produced on the calling thread, so a producer failure is thrown from start
        // itself rather than from the returned future.
        final TestClient<R>   client = producer.produce();
        return service.submit
        (
            new Callable<TestResult<R>>()
            {
                @Override
                public TestResult<R> call() throws Exception
                {
                    try
                    {
                        return client.start().get();
                    }
                    finally
                    {
                        // Closing in finally releases the client whether its result arrived, its
                        // test failed or the wait was interrupted.
                        client.close();
                    }
                }
            }
        );
    }

    @Override
    public void close()
    {
        service.shutdownNow();
    }

    public interface Producer<R>
    {
        public TestClient<R>    produce();
    }
}

package com.netflix.util.concurrent;

import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A set of {@link NFFuture} objects.
 *
 */
public class NFFutureSet extends AbstractSet<NFFuture>
{
    /**
     * NFFuture does not override equals or hashCode, so members are distinct by identity and
     * iteration order is unspecified.
     */
    private Set<NFFuture> mFutures = new HashSet<NFFuture>();

    public boolean add( NFFuture pFuture )
    {
        return mFutures.add( pFuture );
    }

    @Override
    public int size()
    {
        return mFutures.size();
    }

    @Override
    public Iterator<NFFuture> iterator()
    {
        return mFutures.iterator();
    }
    
    //////////////////////////////

    /**
     * Shortcut for starting all of the work in this set.
     */
    public void start()
    {
        for ( NFFuture f : mFutures ) {
            f.start();
        }
    }

    /**
     * Waits for all the work in this set to complete.  This should only
     * be used to debug when it's absolutely certain that all work in this
     * set will complete (because if one does not, and no timeout is set,
     * this blocks forever).
     *
     * @throws ExecutionException if any of the work fails.
     * @throws InterruptedException if interrupted.
     * @see #join(long, TimeUnit)
     */
    public void join() throws InterruptedException, ExecutionException
    {
        // Stops at the first failure in iteration order; later futures are not waited on.
        for ( NFFuture f : mFutures ) {
            f.get();
        }
    }

    /**
     * Waits for all the work in this set to complete for no longer than
     * <code>pTimeout</code>.
     *
     * @throws ExecutionException if any of the work fails.
     * @throws InterruptedException if interrupted.
     * @throws TimeoutException if timeout reached.
     */
    public void join( long pTimeout, TimeUnit pUnit )
        throws InterruptedException, ExecutionException, TimeoutException
    {
        // One deadline is shared by all futures, and each get receives what remains. Example: with
        // 100 ms in total, if the first takes 70 ms the second may wait 30 ms.
        long maxTime = pUnit.toNanos( pTimeout ) + System.nanoTime();

        for ( NFFuture f : mFutures ) {
            long remaining = maxTime - System.nanoTime();
            if ( remaining <= 0 ) {
                throw new TimeoutException();
            }
            f.get( remaining, TimeUnit.NANOSECONDS );
        }
    }
}

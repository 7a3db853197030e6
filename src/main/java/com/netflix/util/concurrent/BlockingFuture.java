/*
 * A future that does no work itself and is completed from outside by set, fail or cancel. Its
 * state moves once, under the object's monitor, from INITIAL to one of CANCELLED, FAILED or DONE,
 * and notifyAll wakes every thread blocked in waitForDone. get calls doGet, which counts the call
 * through the hooks, waits via evaluate, then returns the value or throws according to the final
 * state.
 */
package com.netflix.util.concurrent;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A {@link java.util.concurrent.Future Future} which can be set directly, with
 * or without a computation provided by the caller.
 *
 * @param <V>               the result type returned by this Future's
 *                          <tt>get</tt> method
 *
 */
public class BlockingFuture<V> extends MeasuredFuture<V> {
    
    public BlockingFuture( String pName, NFFutureHook pHook )
    {
        super( pName );
        setHook( pHook ); // must be done before noteInitialized so that first call to hook works
        noteInitialized();
    }
    
    /** The callable's result upon success */
    protected V            value;  
    
    /** The reason for failure when the state is FAILED */
    protected ExecutionException failure = null;

    /** A simple state machine encoding */
    protected int state = INITIAL;
    protected static final int INITIAL    = 0;
    protected static final int EVALUATING = 1;
    protected static final int CANCELLED  = 2;
    protected static final int FAILED     = 3;
    protected static final int DONE       = 4;

    protected static final long FOREVER = -1;

    public synchronized void set( V pValue )
    {
        // Only the first completion takes effect; later set, fail or cancel calls leave the value
        // and state untouched and report nothing.
        if ( state == INITIAL )
        {
            value = pValue;
            state = DONE;
            notifyAll();
            noteCallEnd();
        }
    }

    private synchronized void doFail( Throwable pExc )
    {
        if ( state == INITIAL )
        {
            failure = new ExecutionException( pExc );
            state = FAILED;
            notifyAll();
            noteCallEnd();

            // The hook takes only an Exception, so an Error is passed on wrapped in the stored
            // ExecutionException, while an Exception is passed as it was given.
            getSomeHook().noteException( this, pExc instanceof Exception ? (Exception)pExc : failure );
        }
    }

    public void fail( Exception pExc )
    {
        doFail( pExc );
    }

    public void fail( Error pExc )
    {
        doFail( pExc );
    }

    // Implements Future

    public synchronized boolean cancel(boolean mayInterruptIfRunning)
    {
        if (state == INITIAL) {
            state = CANCELLED;
            notifyAll();
            return true;
        }
        return false;
    }

    public boolean isCancelled()
    {
	return state == CANCELLED;
    }

    public boolean isDone()
    {
	// True for CANCELLED, FAILED and DONE (values 2 to 4), so a cancelled or failed future counts
	// as done.
	return state > EVALUATING;
    }

    public V get() throws ExecutionException, InterruptedException {
	try {
	    return doGet( FOREVER );
	}
	catch ( TimeoutException t ) {
            // Should never happen
            throw new ExecutionException( t );
        }
    }

    public V get( long pTimeout, TimeUnit pUnit )
        throws ExecutionException, InterruptedException, TimeoutException
    {
        // Negative timeouts are clamped to zero so they can never equal FOREVER (-1). For example
        // get(-1, NANOSECONDS) would otherwise wait without limit; clamped, it times out at once
        // if not done.
        return doGet( Math.max( 0, pUnit.toNanos( pTimeout ) ) );
    }

    ////////////

    protected V doGet( long timeoutNsec )
        throws ExecutionException, InterruptedException, TimeoutException
    {
        noteGet();
        evaluate( timeoutNsec );
        synchronized ( this ) {
            switch ( state ) {
            case CANCELLED :
                throw new CancellationException();
            case FAILED :
                // Every get on a failed future throws this same ExecutionException instance.
                throw failure;
            default :
                return value;
            }
        }
    }

    ///////////////

    protected void evaluate( long timeoutNsec )
        throws ExecutionException, InterruptedException, TimeoutException
    {
        waitForDone( timeoutNsec );
    }

    protected void waitForDone( long timeoutNsec )
        throws ExecutionException, InterruptedException, TimeoutException
    {
        // Fast path that skips taking the lock when the future is already complete.
        if ( !isDone() ) {
            synchronized ( this ) {
                if ( timeoutNsec == BlockingFuture.FOREVER ) {
                    while ( !isDone() ) {
                        wait();
                    }
                }
                else {
                    long now = System.nanoTime();
                    long deadline = now + timeoutNsec;
                    while ( !isDone() ) {
                        // Comparing the difference rather than the two times directly keeps the
                        // test correct if nanoTime wraps; a zero timeout throws here at once when
                        // not done.
                        if ( deadline - now <= 0 ) {
                            throw new TimeoutException();
                        }
                        // The wait can return early or spuriously, so the loop rechecks isDone and
                        // waits only for what is left: with a 5 ms timeout and a wake-up after 2
                        // ms, the next wait is about 3 ms.
                        TimeUnit.NANOSECONDS.timedWait( this, deadline - now );
                        now = System.nanoTime();
                    }
                }
            }
        }
    }

}

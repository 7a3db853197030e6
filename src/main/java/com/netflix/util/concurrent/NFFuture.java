package com.netflix.util.concurrent;

import com.netflix.lang.ContextCallable;
import com.netflix.logging.aspects.LoggingContextWrappedCallable;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A convenience class that implements bundles some common functionality
 * in a {@link java.util.concurrent.Future Future}.
 *
 */
public class NFFuture<V> extends MeasuredFuture<V> implements Runnable, Comparable<NFFuture> {

    /**
     * Guards start so the work is handed to the executor at most once.
     */
    private AtomicBoolean mStarted = new AtomicBoolean( false );
    private Executor mExecutor;
    private FutureTask<V> mWrappedFuture;

    private int mPriority;


    /**
     * Work with default hook a "medium" priority.
     */
    public NFFuture( String pName, Executor pExecutor, Callable<V> pWork ) {
        this( pName, pExecutor, pWork, null );
    }

    /**
     * Define a new work.  The <code>pExecutor</code> must not be {@code null}.
     *
     * @param pExecutor the executor that will execute this work.
     * @param pWork the work to be done.
     * @param pHook the {@link NFFutureHook} to use; may be {@code null}.
     */
    public NFFuture( String pName, Executor pExecutor, Callable<V> pWork, NFFutureHook pHook ) {
        this( pName, PRIORITY_MEDIUM, pExecutor, pWork, pHook );
    }

    /**
     * @param pPriority a positive value indicating the priority of this work; "high" priorities
     * have larger values.  The values {@link #PRIORITY_LOW PRIORITY_LOW}, {@link #PRIORITY_MEDIUM
     * PRIORITY_MEDIUM} and {@link #PRIORITY_HIGH PRIORITY_HIGH} are recommended for readable
     * code but this is not required.
     */
    public NFFuture( String pName, int pPriority, Executor pExecutor, Callable<V> pWork ) {
        this( pName, pPriority, pExecutor, pWork, null );
    }

    /**
     * @param pPriority a positive value indicating the priority of this work; "high" priorities
     * have larger values.  The values {@link #PRIORITY_LOW PRIORITY_LOW}, {@link #PRIORITY_MEDIUM
     * PRIORITY_MEDIUM} and {@link #PRIORITY_HIGH PRIORITY_HIGH} are recommended for readable
     * code but this is not required.
     */
    public NFFuture( String pName, int pPriority, Executor pExecutor, Callable<V> pWork, NFFutureHook pHook ) {
        super( pName );
        init( pName, pPriority, pExecutor, pWork, pHook );
    }

    /**
     * Convenience for creating {@link NFFuture}s from {@link Runnable}s.
     */
    public NFFuture( String pName, Executor pExecutor, Runnable pWork, V pResult ) {
        // Uses PRIORITY_MEDIUM and the default hook.
        this( pName, pExecutor, Executors.callable( pWork, pResult ) );
    }

    /**
     * Convenience for creating {@link NFFuture}s from {@link Runnable}s.
     */
    public NFFuture( String pName, int pPriority, Executor pExecutor, Runnable pWork, V pResult ) {
        super( pName );
        assert pWork != null;
        // Always passes a null hook, so this future uses the default hook.
        init(
             pName,
             pPriority,
             pExecutor,
             Executors.callable( pWork, pResult ),
             null
             );
    }

    private void init( String pName, int pPriority, Executor pExecutor, Callable<V> pWork, NFFutureHook pHook ) {
        assert pName != null;
        assert pExecutor != null;
        assert pWork != null;

        mPriority = pPriority;

        mExecutor = pExecutor;

        setHook( pHook ); // must be done before noteInitialized so that first call to hook works
        mWrappedFuture = new FutureTask<V>(
                                           // We need what's inside to go first, followed by LoggingContextWrappedCallable
                                           new LoggingContextWrappedCallable(
                                                                             new ContextCallable( pWork )
                                                                             )
                                           );

        noteInitialized();
    }

    /**
     * Start the work to be done.
     */
    public void start() {
        // getAndSet lets only the first of several concurrent start calls submit. The flag stays
        // set even if execute throws, so start never resubmits.
        if ( !mStarted.getAndSet( true ) ) {
            // Noted before execute, so the start time and the pool check come before submission
            // and are recorded even if the executor rejects the work.
            noteStart( mExecutor );

            try {
                mExecutor.execute( this );
            }
            catch( RejectedExecutionException e ) {
                getSomeHook().noteRejected( this, mExecutor );
                throw e;
            }
        }
    }

    /**
     * Get the executor associated with this work.
     */
    public Executor getExecutor ()
    {
        return mExecutor;
    }

    // Implements Future

    public boolean cancel(boolean mayInterruptIfRunning) {
        // A future cancelled before it runs still goes through run(), which notes begin and end
        // while FutureTask skips the work.
        return mWrappedFuture.cancel( mayInterruptIfRunning );
    }

    public boolean isCancelled() {
        return mWrappedFuture.isCancelled();
    }

    public boolean isDone() {
        return mWrappedFuture.isDone();
    }

    public V get() throws CancellationException, InterruptedException, ExecutionException  {
        // get starts the work if nothing else has, so waiting on an unstarted future does not
        // depend on some other start call.
        beginGet();
        return mWrappedFuture.get();
    }

    public V get(long pTimeout, TimeUnit pUnit) throws CancellationException,
        InterruptedException,
        ExecutionException,
        TimeoutException
    {
        beginGet();
        // The timeout covers time queued in the executor as well as the work itself.
        return mWrappedFuture.get( pTimeout, pUnit );
    }

    /**
     * Returns a value of <code>defaultValue</code> if the underlying work was
     * cancelled or failed (with an {@link ExecutionException} or {@link
     * InterruptedException}).  The latter two exceptions can be obtained
     * from the hook as well.
     */
    public V get( V pDefaultValue ) {
        // Cancellation, failure and interruption all return the default after noteGetDefault. The
        // untimed get cannot time out.
        try {
            return get();
        }
        catch ( InterruptedException e ) {
            Thread.currentThread().interrupt();
        }
        catch ( ExecutionException e ) {
            // Don't think that there's anything important to do here
        }
        catch ( CancellationException e ) {
        }
        getSomeHook().noteGetDefault( this );
        return pDefaultValue;
    }

    private void beginGet() {
        start();
        noteGet();
    }

    // Runnable:

    public void run() {
        // FutureTask.run captures exceptions from the work into the future. Callers get them as
        // ExecutionException from get; the hook's noteException does not see them.
        run( mWrappedFuture );
    }

    public int getPriority()
    {
        return mPriority;
    }

    /**
     * A larger priority sorts first, and equal priorities sort by creation order. Example:
     * priority 30 against 20 returns -1; two futures at 20 with serials 5 and 9 put 5 first. The
     * result is 0 only for equal serial numbers, that is, the same instance.
     */
    public int compareTo( NFFuture o )
    {
        if ( o == null ) {
            throw new NullPointerException();
        }

        if ( mPriority < o.mPriority ) {
            return 1;
        }
        else if ( mPriority > o.mPriority ) {
            return -1;
        }

        if ( serialNumber < o.serialNumber ) {
            return -1;
        }
        else if ( serialNumber > o.serialNumber ) {
            return 1;
        }

        return 0;
    }

    // Accessors:

    /**
     * Simple name for getNumberOfGets.
     */
    public final long getNumGets() {
        return getNumberOfGets();
    }

    /*
     * Simple name for getTimeCallBegan.
     */
    public final long getTimeCallBegun() {
	return getTimeCallBegan();
    }

    /**
     * Evaluation time in NS, or <code>-1</code> if
     * not complete.
     */
    public long getEvalTime() {
        long timeCallEnded = getTimeCallEnded();
        // UNKNOWN_TIME is negative, so a call that has not finished reports -1.
        if ( timeCallEnded < 0 ) {
	    return -1;
        }

	// In the event complete, we should start too
	long timeCallBegun = getTimeCallBegan();

	assert timeCallBegun >= 0;
	assert timeCallEnded >= timeCallBegun;

	// Example: a call that began at 1,000,000 ns and ended at 3,500,000 ns gives 2,500,000 ns.
	return timeCallEnded - timeCallBegun;
    }

    ////////////////////////////////

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.
            append( "{" ).
            append( this.getClass().getName() ).
            append( " " ).
            append( getName() ).
            append( " pri=" ).
            append( mPriority ).
            append( " idx=" ).
            append( serialNumber ).
            append( "}" );

        return sb.toString();
    }

    ////////////////

    // Priority levels
    /** A low priority */
    public static final int PRIORITY_LOW    = 10;
    /** A medium priority -- a default. */
    public static final int PRIORITY_MEDIUM = 20;
    /** A high priority */
    public static final int PRIORITY_HIGH   = 30;

}

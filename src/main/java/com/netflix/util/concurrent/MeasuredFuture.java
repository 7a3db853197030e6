package com.netflix.util.concurrent;

import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This is an abstract {@link java.util.concurrent.Future Future} with measurement statistics
 * tacked on.
 */
public abstract class MeasuredFuture<V> implements Future<V> {

    private static ILog log = LogManager.getLogger( MeasuredFuture.class );

    protected MeasuredFuture( String pName ) {
        name = pName;
    }

    /**
     * Taken at construction from a global counter, so later futures get larger numbers.
     * NFFuture.compareTo uses this to order equal priorities.
     */
    protected final long serialNumber = lastSerialNumber.incrementAndGet();

    private String name;

    /**
     * All times are System.nanoTime values, meaningful only as differences. UNKNOWN_TIME marks a
     * time not yet recorded.
     */
    private long timeInitialized = UNKNOWN_TIME;

    private final AtomicLong numberOfGets  = new AtomicLong( 0 );

    private long timeOfFirstGet = UNKNOWN_TIME;
    private long timeStarted    = UNKNOWN_TIME;
    private long timeCallBegan  = UNKNOWN_TIME;
    private long timeCallEnded  = UNKNOWN_TIME;

    /**
     * volatile so that a hook set on one thread is seen by the thread running the call.
     */
    private volatile NFFutureHook hook = null;

    private final static AtomicLong lastSerialNumber = new AtomicLong( 0 );

    /**
     * A time value indicating an unknown time.
     */
    public static final long UNKNOWN_TIME = -1;

    /**
     * Get the name of this instance.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Get the time (in ns) when this future was initialized
     */
    public long getTimeInitialized()
    {
        return timeInitialized;
    }

    /**
     * Get the number of times the {@link #get()} method has been called on this future.
     */
    public long getNumberOfGets()
    {
        return numberOfGets.get();
    }

    /**
     * Get the time (in ns) of the first {@link #get} call, or {@link #UNKNOWN_TIME} if
     * there hasn't been one.
     */
    public long getTimeOfFirstGet()
    {
        return timeOfFirstGet;
    }

    /**
     * Get the time (in ns) when this future was started, or {@link #UNKNOWN_TIME} if
     * it hasn't (or for its default value of {@link #UNKNOWN_TIME}).
     */
    public long getTimeStarted()
    {
        return timeStarted;
    }

   /**
     * Get the time (in ns) the callable call began, or {@link #UNKNOWN_TIME} if
     * it hasn't (or for its default value of {@link #UNKNOWN_TIME}).
     */
    public long getTimeCallBegan()
    {
        return timeCallBegan;
    }

    /**
     * Get the time (in ns) when this work item completes, or {@link #UNKNOWN_TIME} if
     * it hasn't (or for its default value of {@link #UNKNOWN_TIME}).
     */
    public long getTimeCallEnded()
    {
        return timeCallEnded;
    }

    /**
     * Get the hook instance associated with this future or {@code null}
     * if no such hook has been set.
     *
     * @see #getDefaultHook
     */
    public NFFutureHook getHook()
    {
        return hook;
    }

    /**
     * Set the hook for this future.  This is only useful if the default
     * hook is undesirable for this instance.
     * <p>
     * Warning: this is subject to race conditions if done after evaluation has already
     * completed!
     *
     * @param pHook the hook for this future; may be {@code null}.
     */
    public void setHook( NFFutureHook pHook )
    {
        hook = pHook;
    }

    // Static Methods

    private static volatile NFFutureHook defaultHook = null;
    
    static {
        // The configured class needs a public no-argument constructor and must implement
        // NFFutureHook.
        String class_name = NetflixConfiguration.
            getConfigInstance().
            getString( "NFFuture.defaultHook.class", 
            		   null      // if unspecified, use default to the DefaultFutureHook
            		   );

        if ( class_name != null ) {
            try {
                Class hookClass = Class.forName( class_name );
                defaultHook = (NFFutureHook)hookClass.newInstance();
            }
            catch ( Exception e ) {
                // Any failure, including a class of the wrong type, is logged and leaves
                // defaultHook null, so the fallback below applies.
                log.warn( "Failed to initialize class " + class_name, e );
            }
        }
        
        // Guarantees getDefaultHook returns a hook unless setDefaultHook is later given null.
        if ( defaultHook == null ) {
            defaultHook = new DefaultFutureHook();
        }        
    }
    
    /**
     * Set the default hook used when no hook is set on a future.  By
     * default this is set to a <code>DefaultFutureHook</code>; {@code null} values
     * are not permitted.
     * <p>
     * Warning: this should not be changed after the system is fully initialized.
     *
     * @param pHook the default hook.
     */
    public static void setDefaultHook( NFFutureHook pHook )
    {
        assert( pHook != null );
        
        defaultHook = pHook;
    }

    /**
     * Get the default hook; a "non-{@code null}" value will be returned.
     *
     * @see #setDefaultHook
     */
    public static NFFutureHook getDefaultHook()
    {
        return defaultHook;
    }

    // Protected Methods

    /**
     * Get the hook of this future, or the default hook if none is set.
     *
     * @see #getDefaultHook
     */
    protected NFFutureHook getSomeHook()
    {
        return hook != null
            ? hook
            : getDefaultHook();
    }

    /**
     * Record the time at which this future was initialized.
     */
    protected void noteInitialized()
    {
        timeInitialized = System.nanoTime();
        getSomeHook().noteInitialized( this );
    }
    
    /**
     * Count a get call and record the time of the first one.
     */
    protected void noteGet()
    {
        // Incrementing first means exactly one caller sees 1 and records the first-get time, even
        // when gets run concurrently.
        long n = numberOfGets.incrementAndGet();

        if ( n == 1 ) {
            timeOfFirstGet = System.nanoTime();
        }
        // The hook receives the count including this call.
        getSomeHook().noteGet( this, n );
    }

    /**
     * Record the time at which the callable task starts
     */
    protected void noteStart( Executor pExecutor )
    {
        timeStarted = System.nanoTime();
        getSomeHook().noteStart( this, pExecutor );
    }

    /**
     * Record the time at which the callable task starts
     */
    protected void noteCallBegin()
    {
        timeCallBegan = System.nanoTime();
        getSomeHook().noteCallBegin( this );
    }

    /**
     * Record the time at which the callable task ends.
     */
    protected void noteCallEnd()
    {
        timeCallEnded = System.nanoTime();
        getSomeHook().noteCallEnd( this );
    }

   /**
     * Run the given work with notes before and after doing so.
     */
    protected V call( Callable<? extends V> pCallable )
        throws Exception
    {
        // Begin and end are noted on the same thread on every path that returns or throws an
        // Exception. LoggingFutureHook's call stack depends on that pairing.
        noteCallBegin();

        V temp;

        try {
            temp = pCallable.call();
        }
        catch ( Exception e ) {
            // The call is ended before the exception is reported, so its recorded duration
            // excludes hook work.
            noteCallEnd();
            getSomeHook().noteException( this, e );
            throw e;
        }

        noteCallEnd();
        return temp;
    }

    /**
     * Run the given work with notes before and after doing so.
     */
    protected void run( Runnable pRunnable )
    {
        // Only RuntimeException is caught, since Runnable.run declares no checked exceptions.
        noteCallBegin();

        try {
            pRunnable.run();
        }
        catch ( RuntimeException e ) {
            noteCallEnd();
            getSomeHook().noteException( this, e );
            throw e;
        }

        noteCallEnd();
    }

}

/*
 * A hook that counts future events in shared atomic counters, records which future's work called
 * get on which other future, and writes summaries and errors to the java.util.logging logger
 * "NFFuture". noteCallBegin and noteCallEnd push and pop future names on a per-thread stack, so
 * the top is the future whose work is running. noteGet takes that top as the caller and bumps a
 * count in a map keyed by callee, then caller. report turns the counters and this map into two log
 * lines, and reset zeroes them. Begin and end must pair on the same thread; a mismatch is logged
 * as an internal error.
 */
package com.netflix.util.concurrent;

import java.util.EmptyStackException;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An implementation of notification "hook" that makes use of Java logging.
 */
public class LoggingFutureHook extends DefaultFutureHook
{
    /**
     * Keep a thread-local of the call depth (i.e., top-of-stack).
     */
    private static ThreadLocal<Stack<String>> msFutureStack = new ThreadLocal<Stack<String>>();

    
    /**
     * The number of start() calls on {@link MeasuredFuture}
     */
    private AtomicInteger mNumStarted = new AtomicInteger( 0 );

    /**
     * The number of get() calls on a {@link MeasuredFuture}.
     */
    private AtomicInteger mNumGets = new AtomicInteger( 0 );

    /**
     * The number of the get() calls that actually blocked (i.e.,
     * were before a blocking future had completed).
     */
    private AtomicInteger mNumStalls = new AtomicInteger( 0 );    

    /**
     * The number of the get() calls that indicated some sort of cancellation
     */
    private AtomicInteger mNumGetCancelled = new AtomicInteger( 0 );    
    

    /**
     * The number of failures to deliver to pool
     */
    private AtomicInteger mNumPoolFull = new AtomicInteger( 0 );    

    /**
     * The number of internal exceptions.

     * @see #noteInternalException
     */
    private AtomicInteger mNumExceptions = new AtomicInteger( 0 );    

    /**
     * The number of failures that resulted in a default value being
     * delivered.
     */
    private AtomicInteger mNumGetDefault = new AtomicInteger( 0 );    

    /**
     * For each future name, the names of the futures that called get() on it
     * and how often.
     */
    private Map<String, Map<String, Integer> > mDependencies = new ConcurrentHashMap<String, Map<String, Integer> >();

    /**
     * Write a log entry for a summary of the collected information.
     */
    public void report()
    {
        StringBuilder msg = new StringBuilder( "MeasuredFuture Report:" );

        msg.
            append( " [#started=" ).
            append( mNumStarted.get() ).
            append( "]" );

        msg.
            append( " [#gets=" ).
            append( mNumGets.get() ).
            append( "]" );

        msg.
            append( " [#stalls=" ).
            append( mNumStalls.get() ).
            append( "]" );

        msg.
            append( " [#getCancelled=" ).
            append( mNumGetCancelled.get() ).
            append( "]" );

        msg.
            append( " [#poolWaits=" ).
            append( mNumPoolFull.get() ).
            append( "]" );
        
        // The internal error and default-value counts appear only when non-zero; the other counts
        // are always written.
        if ( mNumExceptions.get() > 0 ) {
            msg.
                append( " [#internal_errors=" ).
                append( mNumExceptions.get() ).
                append( "]" );
        }

        if ( mNumGetDefault.get() > 0 ) {
            msg.
                append( " [#get_default=" ).
                append( mNumGetDefault.get() ).
                append( "]" );
        }

       getLogger().info( msg.toString() );

       // Each entry has the form "[caller->callee#count]": if the work of future "A" called get on
       // "B" twice, the line contains " [A->B#2]".
       msg = new StringBuilder( "MeasuredFuture dependencies:");
       for ( String n : mDependencies.keySet() ) {
           Map<String, Integer> callers = mDependencies.get( n );

           for ( String c : callers.keySet() ) {
               msg.
                   append( " [" ).
                   append( c ).
                   append( "->" ).
                   append( n );

               msg.
                   append( "#" ).
                   append( callers.get( c ) ).
                   append( "]" );
           }

       }
       getLogger().info( msg.toString() );
    }
    
    public void reset()
    {
        mNumStarted.set( 0 );
        mNumGets.set( 0 );
        mNumStalls.set( 0 );    
        mNumGetCancelled.set ( 0 );      
        mNumExceptions.set( 0 );    
        mNumPoolFull.set( 0 );
        mNumGetDefault.set( 0 );
        // The map is replaced rather than cleared; the counters are zeroed in place.
        mDependencies = new ConcurrentHashMap<String, Map<String, Integer> >();
    }

    ////////////////////////////

    private Logger getLogger() {
        return Logger.getLogger( "NFFuture" );
    }

    // Implements NFFutureHook:

    /**
     * @see NFFutureHook#noteGet NFFutureHook.noteGet
     */
    @Override
    public void noteGet( MeasuredFuture pFuture, long pNumberOfGets )
    {
        // Null when this thread has never run noteCallBegin.
        Stack<String> futureStack = msFutureStack.get();
        
        String name = pFuture.getName();

        mNumGets.getAndIncrement();

	// A get counts as a stall when the future is not done at the moment the hook is told, which
	// happens before the caller waits. Cancelled and stalled gets are counted apart, never both.
	if ( !pFuture.isDone() ) {
	    mNumStalls.getAndIncrement();
	}
	else if ( pFuture.isCancelled() ) {
	    mNumGetCancelled.getAndIncrement();
	}

        // A get from a thread that is not running any future's work records no dependency.
        if (  futureStack != null && !futureStack.empty() ) {

            String caller = futureStack.peek();

            Map<String, Integer> callers;
            // Holding the map's lock while checking and inserting stops two threads from each
            // creating an inner map, with one overwriting the other's counts.
            synchronized ( mDependencies ) {
                callers = mDependencies.get( name );
                if ( callers == null ) {
                    callers = new ConcurrentHashMap<String, Integer>();
                    mDependencies.put( name, callers );
                }
            }

            assert( callers != null );

            // Read, increment and write happen under the inner map's lock so no update is lost:
            // two threads that both read 3 would otherwise both write 4.
            synchronized( callers )
            {
                Integer c = callers.get( caller );
                if ( c == null ) {
                    c = new Integer(1);
                }
                else {
                    c = new Integer( 1 + c.intValue() );
                }
                callers.put( caller, c );
            }

        }
    }

    private void noteInternalException( MeasuredFuture pFuture, String pReason )
    {
        // Internal errors share this counter with noteException, so report shows their sum as
        // internal_errors.
        mNumExceptions.getAndIncrement();

        getLogger().
            severe( "Internal MeasuredFuture error (" +
                      pFuture.getName() +
                      "): " +
                      pReason );
    }

    /**
     * @see NFFutureHook#noteException NFFutureHook.noteException
     */
    @Override
    public void noteException( MeasuredFuture pFuture, Exception pExc )
    {
        mNumExceptions.getAndIncrement();

        getLogger().
            log( Level.SEVERE,
                 "MeasuredFuture error (" +
                 pFuture.getName() +
                 ")",
                 pExc );
    }

    /**
     * @see NFFutureHook#noteStart NFFutureHook.noteStart
     */
    @Override
    public void noteStart( MeasuredFuture pFuture, Executor pExecutor )
    {
        mNumStarted.getAndIncrement();

        if ( pExecutor instanceof ThreadPoolExecutor ) {
            ThreadPoolExecutor pool = (ThreadPoolExecutor)pExecutor;
            // The pool counts as full when active threads are at or above the maximum at start
            // time; other executor types are counted only as started.
            if ( pool.getActiveCount() >= pool.getMaximumPoolSize() ) {
                mNumPoolFull.getAndIncrement();
            }
        }
    }

    /**
     * @see NFFutureHook#noteCallBegin NFFutureHook.noteCallBegin
     */
    public void noteCallBegin( MeasuredFuture pFuture )
    {
        Stack<String> futureStack = msFutureStack.get();

        // Each thread's stack is created on its first call and then reused for that thread.
        if ( futureStack == null ) {
            futureStack = new Stack<String>();
            msFutureStack.set( futureStack );
        }

        futureStack.push( pFuture.getName() );
    }

    /**
     * @see NFFutureHook#noteCallEnd NFFutureHook.noteCallEnd
     */
    public void noteCallEnd( MeasuredFuture pFuture )
    {
        String name = pFuture.getName();
        Stack<String> futureStack = msFutureStack.get();

        try {
            if ( futureStack == null ) {
                throw new EmptyStackException();
            }
            // The top is removed even when it does not match, so one mismatch does not leave a
            // stale entry behind.
            String tos = futureStack.pop();

            // Compares references, so a match needs getName to return the same String object that
            // noteCallBegin pushed.
            if ( tos != name ) {
                noteInternalException(
                                      pFuture,
                                      "MeasuredFuture execution stack mis-match: ending execution " +
                                      "of \"" + name + "\" but top-of-stack is \"" + tos + "\"" );
            }
        }
        catch ( EmptyStackException e ) {
            // Reached both when this thread has no stack and when pop finds the stack empty.
            noteInternalException(
                                  pFuture,
                                  "MeasuredFuture execution stack mis-match: ending execution " +
                                  "of \"" + name + "\" with an empty stack" );
        }
    }
}

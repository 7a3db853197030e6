package com.netflix.util.concurrent;

import java.util.EventListener;
import java.util.concurrent.Executor;

/**
 * Specifies the interface for hooks into the callable evaluation process, e.g.,
 * for measuring/reporting.
 *
 * No assumptions are made about which thread may be invoking these calls, except that
 * the caller is internal to the implementation of {@link NFFuture}.
 */
public interface NFFutureHook extends EventListener
{
    /**
     * Note that an instance has been initialized.
     */
    void noteInitialized( MeasuredFuture pFuture );

    /**
     * Note that a call to get() has been made with the
     * current count.
     */
    void noteGet( MeasuredFuture pFuture, long pNumberOfGets );

    /**
     * Note the given exception for the given work item.  This
     * is primarily useful for doing something when the {@link
     * MeasuredFuture} internal implementation fails.  Beware that
     * this may be called more than once on a single work item.
     */
    void noteException( MeasuredFuture pFuture, Exception pExc );
    
    /**
     * Note that a call to start the work has been made
     */
    void noteStart( MeasuredFuture pFuture, Executor pExecutor );

    /**
     * Note that the executor rejected the work
     */
    void noteRejected( MeasuredFuture pFuture, Executor pExecutor );

    /**
     * Note when the callable task is about to begin evaluation.
     */
    void noteCallBegin( MeasuredFuture pFuture );

    /**
     * Note when the callable task has finished evaluation.
     */
    void noteCallEnd( MeasuredFuture pFuture );

    /**
     * Note when the a call to a get method includes a default value that
     * may be delivered upon failure.
     */
    void noteGetDefault( MeasuredFuture pFuture );
}

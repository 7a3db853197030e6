package com.netflix.util.concurrent;

import java.util.concurrent.Executor;

/**
 * An instance of this can be used as the default hook
 * for an {@link NFFutureHook} that actually does
 * something.
 *
 */
public class DefaultFutureHook implements NFFutureHook {

    /**
     * @see NFFutureHook#noteInitialized NFFutureHook.noteInitialized
     */
    public void noteInitialized( MeasuredFuture pFuture ) {}

    /**
     * @see NFFutureHook#noteGet NFFutureHook.noteGet
     */
    public void noteGet( MeasuredFuture pFuture, long pNumberOfGets ) {}

    /**
     * @see NFFutureHook#noteGetDefault NFFutureHook.noteGetDefault
     */
    public void noteGetDefault( MeasuredFuture pFuture ) {}

    /**
     * @see NFFutureHook#noteStart NFFutureHook.noteStart
     */
    public void noteStart( MeasuredFuture pFuture, Executor pExecutor ) {}

    /**
     * @see NFFutureHook#noteRejected NFFutureHook.noteRejected
     */
    public void noteRejected( MeasuredFuture pFuture, Executor pExecutor ) {}

    /**
     * @see NFFutureHook#noteCallBegin NFFutureHook.noteCallBegin
     */
    public void noteCallBegin( MeasuredFuture pFuture ) {}

    /**
     * @see NFFutureHook#noteCallEnd NFFutureHook.noteCallEnd
     */
    public void noteCallEnd( MeasuredFuture pFuture ) {}

    /**
     * @see NFFutureHook#noteException NFFutureHook.noteException
     */
    public void noteException( MeasuredFuture pFuture, Exception pExc ) {}
}

/*
 * Stand-in for the outside com.netflix.lang ContextCallable: calls a task with the binding context
 * and thread variables of the thread that created it.
 */
package com.netflix.lang;

import java.util.concurrent.Callable;

public class ContextCallable<V> implements Callable<V> {

    private final Callable<V> delegate;
    private final BindingContexts.Snapshot snapshot = new BindingContexts.Snapshot();

    public ContextCallable(Callable<V> delegate) {
        this.delegate = delegate;
    }

    @Override
    public V call() throws Exception {
        Object[] previous = snapshot.enter();
        try {
            return delegate.call();
        } finally {
            snapshot.exit(previous);
        }
    }
}

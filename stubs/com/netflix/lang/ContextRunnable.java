/*
 * Stand-in for the outside com.netflix.lang ContextRunnable: runs a task with the binding context
 * and thread variables of the thread that created it.
 */
package com.netflix.lang;

public class ContextRunnable implements Runnable {

    private final Runnable delegate;
    private final BindingContexts.Snapshot snapshot = new BindingContexts.Snapshot();

    public ContextRunnable(Runnable delegate) {
        this.delegate = delegate;
    }

    @Override
    public void run() {
        Object[] previous = snapshot.enter();
        try {
            delegate.run();
        } finally {
            snapshot.exit(previous);
        }
    }
}

/*
 * Stand-in for the outside com.netflix.lang RequestVariable: a value per binding context (one
 * request), seen by every thread that runs within that context. Values are shut down when removed
 * or when their context ends.
 */
package com.netflix.lang;

public class RequestVariable<T> {

    /** Called with the value when it is removed or its binding context ends. */
    protected void shutdown(T value) {
    }

    private static BindingContexts.BindingContext requireContext() {
        BindingContexts.BindingContext context = BindingContexts.current();
        if (context == null) {
            throw new IllegalStateException("No binding context on this thread; use BindingContexts first");
        }
        return context;
    }

    @SuppressWarnings("unchecked")
    public T get() {
        return (T) requireContext().values.get(this);
    }

    public void set(T value) {
        put(requireContext(), value);
    }

    /** Like get, but null outside a binding context. */
    @SuppressWarnings("unchecked")
    public T getSafe() {
        BindingContexts.BindingContext context = BindingContexts.current();
        return context == null ? null : (T) context.values.get(this);
    }

    /** Like set, but does nothing outside a binding context. */
    public void setSafe(T value) {
        BindingContexts.BindingContext context = BindingContexts.current();
        if (context != null) {
            put(context, value);
        }
    }

    /** Removes and shuts down the value, if there is a binding context and a value. */
    @SuppressWarnings("unchecked")
    public void removeSafe() {
        BindingContexts.BindingContext context = BindingContexts.current();
        if (context != null) {
            Object old = context.values.remove(this);
            if (old != null) {
                shutdown((T) old);
            }
        }
    }

    private void put(BindingContexts.BindingContext context, T value) {
        // The map holds no nulls: setting null removes the value.
        if (value == null) {
            context.values.remove(this);
        } else {
            context.values.put(this, value);
        }
    }
}

/*
 * Stand-in for the outside com.netflix.lang request-scope library: a stack of binding contexts per
 * thread. A binding context holds the values of RequestVariables for one request; ContextRunnable
 * and ContextCallable carry it (and the thread's ThreadVariable values) into tasks on other threads.
 */
package com.netflix.lang;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

public final class BindingContexts {

    /** The values of the request variables of one binding context, shared by the tasks it runs. */
    static final class BindingContext {
        final Map<RequestVariable<?>, Object> values = new ConcurrentHashMap<RequestVariable<?>, Object>();

        @SuppressWarnings({"unchecked", "rawtypes"})
        void end() {
            for (Map.Entry<RequestVariable<?>, Object> e : values.entrySet()) {
                ((RequestVariable) e.getKey()).shutdown(e.getValue());
            }
            values.clear();
        }
    }

    private static final ThreadLocal<Deque<BindingContext>> STACK = new ThreadLocal<Deque<BindingContext>>() {
        @Override
        protected Deque<BindingContext> initialValue() {
            return new ArrayDeque<BindingContext>();
        }
    };

    private BindingContexts() {
    }

    /** The innermost binding context of this thread, or null outside any. */
    static BindingContext current() {
        return STACK.get().peek();
    }

    /** Opens a new binding context on this thread. */
    public static void push() {
        STACK.get().push(new BindingContext());
    }

    /** Ends the innermost binding context of this thread, shutting its request variables down. */
    public static void pop() {
        Deque<BindingContext> stack = STACK.get();
        if (stack.isEmpty()) {
            throw new IllegalStateException("No binding context to pop");
        }
        stack.pop().end();
    }

    public static <T> T callWithNewContext(Callable<T> callable) throws Exception {
        push();
        try {
            return callable.call();
        } finally {
            pop();
        }
    }

    public static void runWithNewContext(Runnable runnable) {
        push();
        try {
            runnable.run();
        } finally {
            pop();
        }
    }

    /** What a task takes from the thread that made it: the binding context and the thread variables. */
    static final class Snapshot {
        private final BindingContext context = current();
        private final Map<ThreadVariable<?>, Object> threadValues = ThreadVariable.copyValues();

        /** Installs the snapshot on the running thread; returns what it replaced. */
        Object[] enter() {
            Deque<BindingContext> previousStack = STACK.get();
            Deque<BindingContext> stack = new ArrayDeque<BindingContext>();
            if (context != null) {
                stack.push(context);
            }
            STACK.set(stack);
            Map<ThreadVariable<?>, Object> previousValues = ThreadVariable.replaceValues(
                    new HashMap<ThreadVariable<?>, Object>(threadValues));
            return new Object[] {previousStack, previousValues};
        }

        @SuppressWarnings("unchecked")
        void exit(Object[] previous) {
            STACK.set((Deque<BindingContext>) previous[0]);
            ThreadVariable.replaceValues((Map<ThreadVariable<?>, Object>) previous[1]);
        }
    }
}

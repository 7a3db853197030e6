/*
 * Stand-in for the outside com.netflix.lang ThreadVariable: a value per thread, with an initial
 * value, that ContextRunnable/ContextCallable copy into the tasks the thread hands off.
 */
package com.netflix.lang;

import java.util.HashMap;
import java.util.Map;

public class ThreadVariable<T> {

    private static final ThreadLocal<Map<ThreadVariable<?>, Object>> VALUES = new ThreadLocal<Map<ThreadVariable<?>, Object>>() {
        @Override
        protected Map<ThreadVariable<?>, Object> initialValue() {
            return new HashMap<ThreadVariable<?>, Object>();
        }
    };

    protected T initialValue() {
        return null;
    }

    @SuppressWarnings("unchecked")
    public T get() {
        Map<ThreadVariable<?>, Object> values = VALUES.get();
        if (!values.containsKey(this)) {
            values.put(this, initialValue());
        }
        return (T) values.get(this);
    }

    public void set(T value) {
        VALUES.get().put(this, value);
    }

    static Map<ThreadVariable<?>, Object> copyValues() {
        return new HashMap<ThreadVariable<?>, Object>(VALUES.get());
    }

    static Map<ThreadVariable<?>, Object> replaceValues(Map<ThreadVariable<?>, Object> values) {
        Map<ThreadVariable<?>, Object> previous = VALUES.get();
        VALUES.set(values);
        return previous;
    }
}

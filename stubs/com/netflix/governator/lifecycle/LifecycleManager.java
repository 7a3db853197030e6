/*
 * Stand-in for the outside dependency-injection library's LifecycleManager: keeps the objects the
 * injector built that have @PreDestroy methods, and calls those methods on close, newest first.
 */
package com.netflix.governator.lifecycle;

import java.io.Closeable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PreDestroy;

public class LifecycleManager implements Closeable {

    private final List<Object> managed = new ArrayList<Object>();
    private volatile boolean started;

    public synchronized void add(Object object) {
        managed.add(object);
    }

    public void start() {
        started = true;
    }

    public boolean isStarted() {
        return started;
    }

    @Override
    public synchronized void close() {
        started = false;
        for (int i = managed.size() - 1; i >= 0; i--) {
            Object object = managed.get(i);
            for (Method method : object.getClass().getMethods()) {
                if (method.isAnnotationPresent(PreDestroy.class) && method.getParameterTypes().length == 0) {
                    try {
                        method.invoke(object);
                    } catch (Exception e) {
                        // one failing object does not keep the others open
                    }
                }
            }
        }
        managed.clear();
    }
}

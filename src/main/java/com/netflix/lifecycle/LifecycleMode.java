package com.netflix.lifecycle;

import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

/**
 * This enum value indicates what mode the application is running in. The mode should
 * be set to DEPENDENCY_INJECTION if using dependency injection such as Guice. Otherwise,
 * it should be left as the default, NFLIBRARY.
 * 
 */
public enum LifecycleMode {
    NFLIBRARY,
    DEPENDENCY_INJECTION;

    private static final ILog log = LogManager.getLogger(LifecycleMode.class);
    /**
     * volatile, so a mode set on one thread is seen by the others without locking. It stays
     * NFLIBRARY until set is called.
     */
    private static volatile LifecycleMode mode = NFLIBRARY;

    public static void set(LifecycleMode newMode) {
        mode = newMode;
        log.info("LifecycleMode set to " + newMode);
    }
    public static LifecycleMode get() {
        return mode;
    }
}

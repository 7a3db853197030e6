/*
 * Stand-in for the blitz4j logging context: the caller's location as a log4j 1.2 LocationInfo,
 * and a per-thread context level kept in the log4j MDC under "contextlevel".
 */
package com.netflix.blitz4j;

import org.apache.log4j.Level;
import org.apache.log4j.MDC;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;

public class LoggingContext {

    public static final String CONTEXT_LEVEL = "contextlevel";

    private static final LoggingContext INSTANCE = new LoggingContext();

    public static LoggingContext getInstance() {
        return INSTANCE;
    }

    /**
     * The location of the code that called into the given class on this thread's stack.
     */
    public LocationInfo getLocationInfo(Class<?> wrapperClass) {
        return new LocationInfo(new Throwable(), wrapperClass.getName());
    }

    public LocationInfo getLocationInfo(LoggingEvent event) {
        return event.getLocationInformation();
    }

    public void setContextLevel(Level level) {
        MDC.put(CONTEXT_LEVEL, level);
    }

    public void clearContextLevel() {
        MDC.remove(CONTEXT_LEVEL);
    }
}

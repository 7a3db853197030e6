/*
 * Declares the logging contract of the platform. For each level (debug, info, warn, error, fatal)
 * one method takes a message, one a throwable and one both, and format variants take a format
 * string with arguments, optionally after a throwable. isDebugEnabled and isLevelEnabled can be
 * checked before a message is built, and logEvent takes an Annotatable event.
 */
package com.netflix.logging;

import com.netflix.logging.annotations.Annotatable;

/**
 * A named logger of the platform, obtained from {@link LogManager#getLogger(String)} or
 * {@link LogManager#getLogger(Class)}.
 */
public interface ILog {

    void debug(String message);

    void debug(Throwable theThrowable);

    void debug(String message, Throwable theThrowable);

    void info(String message);

    void info(Throwable theThrowable);

    void info(String message, Throwable theThrowable);

    void warn(String message);

    void warn(Throwable theThrowable);

    void warn(String message, Throwable theThrowable);

    void error(String message);

    void error(Throwable theThrowable);

    void error(String message, Throwable theThrowable);

    void fatal(String message);

    void fatal(Throwable theThrowable);

    void fatal(String message, Throwable theThrowable);

    boolean isDebugEnabled();

    boolean isLevelEnabled(LogManager.Level level);

    void logEvent(Annotatable event);

    void debugf(String format, Object... args);

    /**
     * The throwable comes before the varargs, so it is not absorbed as one of the format
     * arguments.
     */
    void debugf(String format, Throwable th, Object... args);

    void infof(String format, Object... args);

    void infof(String format, Throwable th, Object... args);

    void warnf(String format, Object... args);

    void warnf(String format, Throwable th, Object... args);

    void errorf(String format, Object... args);

    void errorf(String format, Throwable th, Object... args);

    void fatalf(String format, Object... args);

    void fatalf(String format, Throwable th, Object... args);
}

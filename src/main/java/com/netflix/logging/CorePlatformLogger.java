/*
 * Implements the platform logging interfaces on top of log4j. The constructor configures blitz4j
 * with an asynchronous console appender, and each log call converts the platform level to a log4j
 * level and passes the message and any throwable to a log4j Logger. Methods that take a logger
 * object cast it to a log4j Logger, so they expect one from getLogger.
 */
package com.netflix.logging;

import com.netflix.blitz4j.LoggingConfiguration;
import com.netflix.logging.annotations.Annotatable;
import com.netflix.logging.dto.CountEntry;
import com.netflix.logging.dto.TracerEntry;

import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Internal logger of platform core that sets up a console log4j
 * configuration through blitz4j and forwards all messages to log4j.
 * <p/>
 * Counters, events and tracers are not recorded by this logger.
 */
public class CorePlatformLogger implements INFLogger, INFLoggingAdapter {

    /**
     * Set once by the constructor to the log4j logger for this class, and used by the methods that
     * take no logger argument.
     */
    private Logger defaultLogger = null;
    /**
     * Passed to log4j as the caller's class name, so the location fields in the pattern (%C, %L,
     * %M) report the code that called this logger rather than frames inside this class.
     */
    private static final String CALLER_FQCN = CorePlatformLogger.class
            .getName();

    /**
     * Builds a log4j property set that routes the root category and the asyncAppenders logger at
     * INFO to a console appender and sets httpclient and org.apache to INFO. It also sizes the
     * stdout async batcher (one thread, up to 100 messages per batch, 10000 queued), then hands
     * the set to blitz4j before fetching defaultLogger.
     */
    CorePlatformLogger() {

        // Configure blitz4j with a console appender
        Properties props = new Properties();

        props.setProperty("log4j.rootCategory", "INFO,stdout");
        props.setProperty("log4j.appender.stdout",
                "org.apache.log4j.ConsoleAppender");
        props.setProperty("log4j.appender.stdout.layout",
                "com.netflix.logging.log4jAdapter.NFPatternLayout");
        props.setProperty("log4j.appender.stdout.layout.ConversionPattern",
                "%d %-5p %C:%L [%t] [%M] %m%n");
        props.setProperty("log4j.logger.asyncAppenders", "INFO,stdout");
        props.setProperty("netflix.blitz4j.shouldLoadLog4jProperties", "false");

        props.setProperty("log4j.logger.httpclient", "INFO");
        props.setProperty("log4j.logger.org.apache", "INFO");

        props.setProperty("batcher.com.netflix.blitz4j.AsyncAppender.stdout.maxThreads",
                "1");
        props.setProperty(
                "batcher.com.netflix.blitz4j.AsyncAppender.stdout.batch.maxDelay",
                "0.001");
        props.setProperty(
                "batcher.com.netflix.blitz4j.AsyncAppender.stdout.batch.maxMessages",
                "100");
        props.setProperty(
                "batcher.com.netflix.blitz4j.AsyncAppender.stdout.queue.maxMessages",
                "10000");

        LoggingConfiguration.getInstance().configure(
                props);
        defaultLogger = org.apache.log4j.LogManager.getLogger(CorePlatformLogger.class);
    }

    /**
     * logType is ignored and the message is empty, so a Throwable argument is logged with an empty
     * message plus its stack trace.
     */
    public void log(Object o, LogManager.Level severity, String logType) {
        log("", o, severity);
    }

    /**
     * errorMessage is used only when o is a Throwable; otherwise o.toString() becomes the message
     * and errorMessage is dropped. For example, ("load failed", ex, ERROR) logs "load failed" with
     * ex attached, while ("load failed", "disk full", ERROR) logs only "disk full".
     */
    public void log(String errorMessage, Object o, LogManager.Level severity) {
        String message = "";
        Throwable throwable = null;
        if (Throwable.class.isInstance(o)) {
            throwable = (Throwable) o;
            message = errorMessage;
        } else {
            message = o.toString();
        }
        defaultLogger.log(CALLER_FQCN, convertLevel(severity), message,
                throwable);
    }

    public Properties getProperties() {

        return null;
    }

    public void logCounter(CountEntry counter) {

    }

    public void logEvent(Annotatable e) {

    }

    public void logTracer(TracerEntry tracer) {

    }

    public void start() {
        defaultLogger.info("Starting CorePlatformLogger");
    }

    public void stop() {
        defaultLogger.info("Stopping CorePlatformLogger");
    }

    /**
     * loggerRef must be a log4j Logger, such as one from getLogger, or the cast throws
     * ClassCastException.
     */
    public boolean isDebugEnabled(Object loggerRef) {
        Logger logger = (Logger) loggerRef;
        return logger.isDebugEnabled();
    }

    public void log(String errorMessage, Object o, LogManager.Level severity,
            Object loggerName) {
        String message = "";
        Throwable throwable = null;
        Logger logger = (Logger) loggerName;
        if (Throwable.class.isInstance(o)) {
            throwable = (Throwable) o;
            message = errorMessage;
        } else {
            message = o.toString();
        }
        logger.log(CALLER_FQCN, convertLevel(severity), message, throwable);

    }

    /**
     * Any level not matched below, including null, is reported as enabled.
     */
    public boolean isLevelEnabled(Object loggerName, LogManager.Level severity) {
        Logger logger = (Logger) loggerName;
        if (LogManager.Level.DEBUG.equals(severity))
            return logger.isDebugEnabled();
        else if (LogManager.Level.INFO.equals(severity))
            return logger.isInfoEnabled();
        else if (LogManager.Level.ERROR.equals(severity))
            return logger.isEnabledFor(Priority.ERROR);
        else if (LogManager.Level.WARN.equals(severity))
            return logger.isEnabledFor(Priority.WARN);
        else if (LogManager.Level.FATAL.equals(severity))
            return logger.isEnabledFor(Priority.FATAL);
        return true;
    }

    public Object getLogger(String name) {
        return org.apache.log4j.LogManager.getLogger(name);
    }

    /**
     * Maps platform levels to log4j levels one to one; an unmatched or null level is logged at
     * INFO.
     */
    private Priority convertLevel(LogManager.Level level) {
        if (LogManager.Level.DEBUG.equals(level))
            return Level.DEBUG;
        else if (LogManager.Level.INFO.equals(level))
            return Level.INFO;
        else if (LogManager.Level.WARN.equals(level))
            return Level.WARN;
        else if (LogManager.Level.ERROR.equals(level))
            return Level.ERROR;
        else if (LogManager.Level.FATAL.equals(level))
            return Level.FATAL;
        return Level.INFO;

    }
    /**
     * Works like the four-argument log, but uses the supplied callerFQCN, so a wrapping class can
     * name itself as the boundary for location info.
     */
    public void log(String callerFQCN, String errorMessage, Object o,
            LogManager.Level severity, Object logger) {
        Logger blitzLog = (Logger) logger;
        Throwable throwable = null;
        String message = "";
        if (Throwable.class.isInstance(o)) {
            throwable = (Throwable) o;
            message = errorMessage;
        } else {
            message = o.toString();
        }
        blitzLog.log(callerFQCN, convertLevel(severity), message,
                throwable);        
    }
}

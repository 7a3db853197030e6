package com.netflix.logging;

import com.netflix.config.FastProperty;
import com.netflix.logging.annotations.Annotatable;

import java.util.Properties;

/**
 * Platform Logging Facade.
 *
 * <p>
 * A facade for quickly logging messages from Platform code. It exposes a subset
 * of what the ILog inteface exposes as static methods. It is best suited for quick logging and
 * should be used with caution.
 *
 */
@SuppressWarnings({"UnusedDeclaration"})
public abstract class LogManager {

    private static String SHUTDOWN_HOOK_CONFIG = "netflix.logging.shutdownHook";

    // Until a logger is registered, the static level methods write through a CorePlatformLogger,
    // so they work before registration.
    private static INFLoggingAdapter loggingAdapter = new CorePlatformLogger();
    // Stays null until registerLogger runs; while it is null, logEvent throws and getProperties
    // returns null.
    private static INFLogger currentLogger; // NOPMD
    // Volatile because stop() may run on a shutdown-hook thread rather than the thread that
    // registered the logger.
    private static volatile boolean hasShutdown;

    public static final String CALLING_STACK_DISTANCE_NAME = "netflix.logging.callingStackDistance";

    /**
     * Register a Logger with the Platform.
     *
     * <p>
     * This method is invoked by Loggers(such as log4j, hooked into Platform). Generally it is
     * not encouraged to invoke this. The user must make sure that the appropriate jars are available
     * on the classpath and the right configuration settings are set along with the standard logging jars
     * that they use.
     * </p>
     *
     * @param logger The INFLogger instance.
     * @return INFLogger Returns the logger passed in after registering with the LogManager.
     */
    public static INFLogger registerLogger(INFLogger logger) {
        // The previous logger is stopped before it is replaced, so the old and new loggers never
        // run side by side.
        if (currentLogger != null) {
            currentLogger.stop();
        }
        currentLogger = logger;
        // Every registered INFLogger must also implement INFLoggingAdapter. Otherwise this throws
        // ClassCastException after currentLogger has already been replaced.
        loggingAdapter = (INFLoggingAdapter) currentLogger;
        currentLogger.start();
        // Each registration made while the property is true adds one more hook thread. Later hooks
        // find hasShutdown set and skip stopping the logger.
        if (FastProperty.getInstance(SHUTDOWN_HOOK_CONFIG).getBoolean(false)) {
            Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                @Override
                public void run() {
                    stop();
                }
            }));
        }
        // Cleared after start so that the next stop() stops this logger too.
        LogManager.hasShutdown = false;

        return currentLogger;
    }

    public static INFLogger getLogManager() {
    	return currentLogger;
    }

    // NamedLogger reads this once, when it is constructed. Loggers built before registerLogger
    // keep the adapter that was current then.
    static INFLoggingAdapter getLoggingAdapter() {
        return loggingAdapter;
    }

    /**
     * Log with DEBUG level
     */
    @Deprecated
    public static void debug(String message) {
        loggingAdapter.log("", message, Level.DEBUG);  // NOPMD Ok to call other loggers here
    }

    /**
     * Log with DEBUG level
     */
    @Deprecated
    public static void debug(Throwable theThrowable) {
        loggingAdapter.log("", theThrowable, Level.DEBUG);
    }

    /**
     * Log with DEBUG level
     */
    @Deprecated
    public static void debug(String message, Throwable theThrowable) {
        loggingAdapter.log(message, theThrowable, Level.DEBUG);
    }

    /**
     * Log with INFO level
     */
    @Deprecated
    public static void info(String message) {
        loggingAdapter.log("", message, Level.INFO);
    }

    /**
     * Log with INFO level
     */
    @Deprecated
    public static void info(Throwable theThrowable) {
        loggingAdapter.log("", theThrowable, Level.INFO);
    }

    /**
     * Log with INFO level
     */
    @Deprecated
    public static void info(String message, Throwable theThrowable) {
        loggingAdapter.log(message, theThrowable, Level.INFO);
    }

    /**
     * Log with WARN level
     */
    @Deprecated
    public static void warn(String message) {
        loggingAdapter.log("", message, Level.WARN);
    }

    /**
     * Log with WARN level
     */
    @Deprecated
    public static void warn(Throwable theThrowable) {
        loggingAdapter.log("", theThrowable, Level.WARN);
    }

    /**
     * Log with WARN level
     */
    @Deprecated
    public static void warn(String message, Throwable theThrowable) {
        loggingAdapter.log(message, theThrowable, Level.WARN);
    }

    /**
     * Log with ERROR level
     */
    @Deprecated
    public static void error(String message) {
        loggingAdapter.log("", message, Level.ERROR);
    }

    /**
     * Log with ERROR level
     */
    @Deprecated
    public static void error(Throwable theThrowable) {
        loggingAdapter.log("", theThrowable, Level.ERROR);
    }

    /**
     * Log with ERROR level
     */
    @Deprecated
    public static void error(String message, Throwable theThrowable) {
        loggingAdapter.log(message, theThrowable, Level.ERROR);
    }

    /**
     * Log with FATAL level
     */
    @Deprecated
    public static void fatal(String message) {
        loggingAdapter.log("", message, Level.FATAL);
    }

    /**
     * Log with FATAL level
     */
    @Deprecated
    public static void fatal(Throwable theThrowable) {
        loggingAdapter.log("", theThrowable, Level.FATAL);
    }

    /**
     * Log with FATAL level
     */
    @Deprecated
    public static void fatal(String message, Throwable theThrowable) {
        loggingAdapter.log(message, theThrowable, Level.FATAL);
    }

    // Unlike the level methods, which fall back to the default adapter, events need a registered
    // logger.
    public static void logEvent(Annotatable event) {
        if (currentLogger == null) {
            throw new RuntimeException("You cannot log events before LogManager in Platform is initialized");
        }
        currentLogger.logEvent(event);
    }

    public enum Level {
        DEBUG(5),
        INFO(0),
        WARN(10),
        ERROR(20),
        FATAL(40);

        private final int levelValue;

        Level(int levelValue) {
            this.levelValue = levelValue;
        }

        public int getLevelValue() {
            return levelValue;
        }

    }

    public static Properties getProperties() {
        if (currentLogger == null) {
            return null;
        }
        return currentLogger.getProperties();
    }

    /**
     * Get a Named Logger From Platform
     */
    public static ILog getLogger(String name) {
        return new NamedLogger(name);
    }

    /**
     * Get a Named Logger From Platform
     */
    public static ILog getLogger(Class className) {
        return new NamedLogger(className);
    }

    // Only the first call after a registration stops the current logger. Every call then installs
    // a fresh CorePlatformLogger as currentLogger.
    public static void stop() {
        if (!hasShutdown) {
            hasShutdown = true;
            currentLogger.stop();
        }

        currentLogger = new CorePlatformLogger();
    }
}

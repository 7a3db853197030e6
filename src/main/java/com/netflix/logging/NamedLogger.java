package com.netflix.logging;

import com.netflix.logging.LogManager.Level;
import com.netflix.logging.annotations.Annotatable;

/**
 * An ILog bound to one backend logger, which is looked up by name when the instance is built.
 * Every call passes CALLER_FQCN as the caller class name.
 */
public class NamedLogger implements ILog {

    private static final String CALLER_FQCN = NamedLogger.class.getName();

    private static final String TRACER_LOGGING_LEVEL_CHECK = "Logging:Level-check";

    private static final String LOG_MANAGER_LOGF_TRACER = "LogManager:logf";

    private INFLoggingAdapter loggingAdapter;

    private String name;

    /**
     * An opaque handle returned by the adapter's getLogger. It is handed back unchanged on every
     * adapter call.
     */
    private Object logger;

    NamedLogger(String name) {
        this.name = name;
        init(name);
    }

    /**
     * A null class leaves name null, and init then looks up a logger for null.
     */
    NamedLogger(@SuppressWarnings("rawtypes") Class className) {
        if (className != null) {
            this.name = className.getName();
        }
        init(this.name);
    }

    @Override
    public void debug(String message) {
        loggingAdapter.log(CALLER_FQCN, "", message, Level.DEBUG, logger);
    }

    @Override
    public void debug(Throwable theThrowable) {
        loggingAdapter.log(CALLER_FQCN, "", theThrowable, Level.DEBUG, logger);
    }

    @Override
    public void debug(String message, Throwable theThrowable) {
        loggingAdapter.log(CALLER_FQCN, message, theThrowable, Level.DEBUG, logger);
    }

    @Override
    public void info(String message) {
        loggingAdapter.log(CALLER_FQCN, "", message, Level.INFO, logger);
    }

    @Override
    public void info(Throwable theThrowable) {
        loggingAdapter.log(CALLER_FQCN, "", theThrowable, Level.INFO, logger);
    }

    @Override
    public void info(String message, Throwable theThrowable) {
        loggingAdapter.log(CALLER_FQCN, message, theThrowable, Level.INFO, logger);
    }

    @Override
    public void warn(String message) {
        loggingAdapter.log(CALLER_FQCN, "", message, Level.WARN, logger);
    }

    @Override
    public void warn(Throwable theThrowable) {
        loggingAdapter.log(CALLER_FQCN, "", theThrowable, Level.WARN, logger);
    }

    @Override
    public void warn(String message, Throwable theThrowable) {
        loggingAdapter.log(CALLER_FQCN, message, theThrowable, Level.WARN, logger);
    }

    @Override
    public void error(String message) {
    	loggingAdapter.log(CALLER_FQCN, "", message, Level.ERROR, logger);
    }

    @Override
    public void error(Throwable theThrowable) {
    	loggingAdapter.log(CALLER_FQCN, "", theThrowable, Level.ERROR, logger);
    }

    @Override
    public void error(String message, Throwable theThrowable) {
    	loggingAdapter.log(CALLER_FQCN, message, theThrowable, Level.ERROR, logger);    }

    @Override
    public void fatal(String message) {
    	loggingAdapter.log(CALLER_FQCN, "", message, Level.FATAL, logger);
    }

    @Override
    public void fatal(Throwable theThrowable) {
    	loggingAdapter.log(CALLER_FQCN, "", theThrowable, Level.FATAL, logger);
    }

    @Override
    public void fatal(String message, Throwable theThrowable) {
    	loggingAdapter.log(CALLER_FQCN, message, theThrowable, Level.FATAL, logger);
    }

    @Override
    public boolean isDebugEnabled() {
        return loggingAdapter.isDebugEnabled(logger);
    }

    @Override
    public boolean isLevelEnabled(Level level) {
        return loggingAdapter.isLevelEnabled(logger, level);
    }

    /**
     * This goes through the static LogManager, so it throws if no logger has been registered.
     */
    @Override
    public void logEvent(Annotatable event) {
        LogManager.logEvent(event);
    }

    /**
     * Log any kind of message with DEBUG level.
     * <p>
     * Delegates to the {@link String#format(String, Object...)} method for message formatting. Performs typical
     * operations such as rounding up or down fractions, padding and conversion. See the examples below. For detailed
     * examples regarding formatting options, look at the methods in the sun library which implement this formatting.
     * This method is built on those same methods in the sun library.
     * <p>
     * <code>
     * <b>1</b> logger.debugf("Hello %s", "Bob");<br>
     * <br>
     * <b>2</b> logger.debugf("%3$s %2$-16s %1$06.3f", 1.4342, "Hello", "World");   // returns "World Hello        001.434"<br>
     * <br>
     * <b>3</b> logger.debugf("%-10.4f", 123456.123456789D);                        // returns "123456.1235"<br>
     * <br>
     * <b>4</b> logger.debugf("%05.2f", x);
     * </code>
     *
     * @param format the format string for the message.
     * @param args   the arguments for the format
     */
    @Override
    public void debugf(String format, Object... args) {
        logf(format, Level.DEBUG, null, args);
    }

    /**
     * @see #debugf(String, Object...)
     *
     * @param format the format string for the message.
     * @param th     an exception to log, can be null.
     * @param args   the arguments for the format
     */
    @Override
    public void debugf(String format, Throwable th, Object... args) {
        logf(format, Level.DEBUG, th, args);
    }

    /**
     * Log any kind of message with INFO level.
     * <p>
     * Delegates to the {@link String#format(String, Object...)} method for message formatting. Performs typical
     * operations such as rounding up or down fractions, padding and conversion. See the examples below. For detailed
     * examples regarding formatting options, look at the methods in the sun library which implement this formatting.
     * This method is built on those same methods in the sun library.
     * <p>
     * <code>
     * <b>1</b> logger.infof("Hello %s", "Bob");<br>
     * <br>
     * <b>2</b> logger.infof("%3$s %2$-16s %1$06.3f", 1.4342, "Hello", "World");   // returns "World Hello        001.434"<br>
     * <br>
     * <b>3</b> logger.infof("%-10.4f", 123456.123456789D);                        // returns "123456.1235"<br>
     * <br>
     * <b>4</b> logger.infof("%05.2f", x);
     * </code>
     *
     * @param format the format string for the message.
     * @param args   the arguments for the format
     */
    @Override
    public void infof(String format, Object... args) {
        logf(format, Level.INFO, null, args);
    }

    /**
     * @see #infof(String, Object...)
     *
     * @param format the format string for the message.
     * @param th     an exception to log, can be null.
     * @param args   the arguments for the format
     */
    @Override
    public void infof(String format, Throwable th, Object... args) {
        logf(format, Level.INFO, th, args);
    }

    /**
     * Log any kind of message with WARN level.
     * <p>
     * Delegates to the {@link String#format(String, Object...)} method for message formatting. Performs typical
     * operations such as rounding up or down fractions, padding and conversion. See the examples below. For detailed
     * examples regarding formatting options, look at the methods in the sun library which implement this formatting.
     * This method is built on those same methods in the sun library.
     * <p>
     * <code>
     * <b>1</b> logger.warnf("Hello %s", "Bob");<br>
     * <br>
     * <b>2</b> logger.warnf("%3$s %2$-16s %1$06.3f", 1.4342, "Hello", "World");   // returns "World Hello        001.434"<br>
     * <br>
     * <b>3</b> logger.warnf("%-10.4f", 123456.123456789D);                        // returns "123456.1235"<br>
     * <br>
     * <b>4</b> logger.warnf("%05.2f", x);
     * </code>
     *
     * @param format the format string for the message.
     * @param args   the arguments for the format
     */
    @Override
    public void warnf(String format, Object... args) {
        logf(format, Level.WARN, null, args);
    }

    /**
     * @see #warnf(String, Object...)
     *
     * @param format the format string for the message.
     * @param th     an exception to log, can be null.
     * @param args   the arguments for the format
     */
    @Override
    public void warnf(String format, Throwable th, Object... args) {
        logf(format, Level.WARN, th, args);
    }

    /**
     * Log any kind of message with ERROR level.
     * <p>
     * Delegates to the {@link String#format(String, Object...)} method for message formatting. Performs typical
     * operations such as rounding up or down fractions, padding and conversion. See the examples below. For detailed
     * examples regarding formatting options, look at the methods in the sun library which implement this formatting.
     * This method is built on those same methods in the sun library.
     * <p>
     * <code>
     * <b>1</b> logger.errorf("Hello %s", "Bob");<br>
     * <br>
     * <b>2</b> logger.errorf("%3$s %2$-16s %1$06.3f", 1.4342, "Hello", "World");   // returns "World Hello        001.434"<br>
     * <br>
     * <b>3</b> logger.errorf("%-10.4f", 123456.123456789D);                        // returns "123456.1235"<br>
     * <br>
     * <b>4</b> logger.errorf("%05.2f", x);
     * </code>
     *
     * @param format the format string for the message.
     * @param args   the arguments for the format
     */
    @Override
    public void errorf(String format, Object... args) {
        logf(format, Level.ERROR, null, args);
    }

    /**
     * @see #errorf(String, Object...)
     *
     * @param format the format string for the message.
     * @param th     an exception to log, can be null.
     * @param args   the arguments for the format
     */
    @Override
    public void errorf(String format, Throwable th, Object... args) {
        logf(format, Level.ERROR, th, args);
    }

    /**
     * Log any kind of message with FATAL level.
     * <p>
     * Delegates to the {@link String#format(String, Object...)} method for message formatting. Performs typical
     * operations such as rounding up or down fractions, padding and conversion. See the examples below. For detailed
     * examples regarding formatting options, look at the methods in the sun library which implement this formatting.
     * This method is built on those same methods in the sun library.
     * <p>
     * <code>
     * <b>1</b> logger.fatalf("Hello %s", "Bob");<br>
     * <br>
     * <b>2</b> logger.fatalf("%3$s %2$-16s %1$06.3f", 1.4342, "Hello", "World");   // returns "World Hello        001.434"<br>
     * <br>
     * <b>3</b> logger.fatalf("%-10.4f", 123456.123456789D);                        // returns "123456.1235"<br>
     * <br>
     * <b>4</b> logger.fatalf("%05.2f", x);
     * </code>
     *
     * @param format the format string for the message.
     * @param args   the arguments for the format
     */
    @Override
    public void fatalf(String format, Object... args) {
        logf(format, Level.FATAL, null, args);
    }

    /**
     * @see #fatalf(String, Object...)
     *
     * @param format the format string for the message.
     * @param th     an exception to log, can be null.
     * @param args   the arguments for the format
     */
    @Override
    public void fatalf(String format, Throwable th, Object... args) {
        logf(format, Level.FATAL, th, args);
    }

    /**
     * Internal method to format the log message taking into account all arguments.
     */
    private void logf(String format, Level level, Throwable th, Object... args) {
    	// This tracer is started on every call. It is stopped and logged once the level has
    	// been checked, and it reaches an aggregator only once Tracer has started.
    	Tracer tLevelCheck = Tracer.startNanoTracer(TRACER_LOGGING_LEVEL_CHECK);
    	// The level is checked before formatting, so a disabled level never pays for String.format
    	// or for building the arguments' strings.
    	if (!loggingAdapter.isLevelEnabled(logger, level)) {
    		/*
    		 * Stops the level check tracer
    		 */
    		tLevelCheck.stopAndLogTracer();
    		return;
    	}
    	tLevelCheck.stopAndLogTracer();
        try {
        	Tracer t = null;

        	String formattedString = null;

            // The second tracer exists only once Tracer has started. It times both the formatting
            // and the adapter call.
            if (Tracer.isAvailableForUse()) {
                t = Tracer.startNanoTracer(LOG_MANAGER_LOGF_TRACER);
            }

            // With a null format the message is logged as null and args are ignored.
            if (format !=null) {
            	// For example, String.format("%05.2f", 3.14159) gives "03.14".
            	formattedString = String.format(format, args);
            }

            // Without a throwable, the formatted text goes in the message slot. With one, it
            // becomes the leading text and the throwable is the logged object.
            if (th == null) {
            	loggingAdapter.log(CALLER_FQCN, "", formattedString, level, logger);
            } else {
            	loggingAdapter.log(CALLER_FQCN, formattedString , th, level, logger);
            }

            if (t != null) {
                t.stopAndLogTracer();
            }
        } catch (Throwable t) {
        	loggingAdapter.log(CALLER_FQCN, "Could not log this since the given format string was wrong :", t, level, logger);
        }
    }

    private void init(String name) {
        // The adapter is captured once. A logger registered with LogManager later is not seen by
        // this instance.
        loggingAdapter = LogManager.getLoggingAdapter();
        logger = loggingAdapter.getLogger(name);
    }
}

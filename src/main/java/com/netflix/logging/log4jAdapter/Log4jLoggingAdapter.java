/*
 * Adapts the logging facade to log4j: each call converts the facade level to a log4j priority,
 * picks a log4j Logger (the one passed in, or one resolved from the caller's class through
 * LoggerCache), writes the message and times the work with servo timers. start() builds the log4j
 * configuration from the given properties and must run before logging, while stop() tears down
 * configuration, message batchers and the logger cache. The facade log path clears the thread's
 * calling stack when it finishes. Per-class event loggers get additivity turned off and, when not
 * configured in the properties, receive an appender shared from the customEventReference logger or
 * loaded by class name.
 */
package com.netflix.logging.log4jAdapter;

import com.netflix.blitz4j.LoggerCache;
import com.netflix.blitz4j.LoggingConfiguration;
import com.netflix.blitz4j.LoggingContext;
import com.netflix.config.FastProperty;
import com.netflix.logging.ILog;
import com.netflix.logging.INFLoggingAdapter;
import com.netflix.logging.LogManager;
import com.netflix.logging.aspects.LoggingAspect;
import com.netflix.logging.messaging.BatcherFactory;
import com.netflix.logging.messaging.MessageBatcher;
import com.netflix.servo.monitor.DynamicCounter;
import com.netflix.servo.monitor.Monitors;
import com.netflix.servo.monitor.Stopwatch;
import com.netflix.servo.monitor.Timer;
import com.netflix.servo.tag.BasicTagList;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class Log4jLoggingAdapter implements INFLoggingAdapter {

    /**
     * Passed to log4j as the caller class, so log4j's location info skips frames up to the
     * facade's LogManager.
     */
    private static final String CALLER_FQCN = LogManager.class.getName();

    private static final String TRACER_LOGGING_WALKSTACK = "Logging-WalkStack";

    private static final String LOGGING_LEVEL = "Logging-level:";

    private static final String NETFLIX_STRING = "NETFLIX";

    private static final String APPINFO_NAME = "netflix.appinfo.name";

    private static final String APPNAME = "APPNAME";

    private static final String CUSTOM_EVENT_REFERENCE = "customEventReference";

    /**
     * Static, so appender attachment is serialized across every adapter instance, not just one.
     */
    private static final Object lock = new Object();

    private static final String LOG4J_LOGGER_CONFIG_PREFIX = "log4j.logger.";
    private Timer loggingTime = Monitors.newTimer("loggingTime", TimeUnit.NANOSECONDS);

    private Timer legacyLoggingTime = Monitors.newTimer("legacy_loggingTime", TimeUnit.NANOSECONDS);

    private Timer fqcnTime = Monitors.newTimer("fqcn_time", TimeUnit.NANOSECONDS);

    /**
     * Null when the no-arg constructor is used; getLoggerWithFQCN treats null as contextual
     * logging on, while start() and the custom-events path need it set.
     */
    Properties props;



    public static final String CONTEXTUAL_LOGGING = "netflix.logging.callerContext";

    public static final String MESSAGEBUS = "netflix.logging.messagebusAppender";


    private ILog logger = LogManager.getLogger(Log4jLoggingAdapter.class);

    /**
     * A registration failure is printed and swallowed, so a monitoring problem does not prevent
     * building the adapter.
     */
    public Log4jLoggingAdapter(Properties props) {
        this.props = props;
        try {
            Monitors.registerObject(this);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public Log4jLoggingAdapter() {

    }

    public void log(String messagePrefix, Object message, LogManager.Level level) {
        log(messagePrefix, message, level, null);
    }

    /**
     * A non-null loggerName must be a log4j Logger because it is cast; null selects the legacy
     * timer and a caller-resolved logger. The finally block clears this thread's calling stack
     * even when logging throws.
     */
    public void log(String messagePrefix, Object message, LogManager.Level level, Object loggerName) {

        try {
            LoggingAspect.setUserContextInfo();
            Logger logger = null;
            String loggingLevel = LOGGING_LEVEL + level.name();
            DynamicCounter.increment(loggingLevel, BasicTagList.EMPTY);

            Stopwatch s = null;
            if (loggerName == null) {
                s = legacyLoggingTime.start();
                logger = getLoggerWithFQCN(CALLER_FQCN);
            } else {
                s = loggingTime.start();
                logger = (Logger) loggerName;
            }

            // The already resolved logger is passed on, so the five-argument overload does not
            // look it up again.
            log(CALLER_FQCN, messagePrefix, message, level, logger);

            if (s != null) {
                s.stop();
            }
        } finally {
            Log4jCallingStack.setCallingStack(null);
        }
    }

    /**
     * Logs the message with the given caller class name, using the given
     * logger or, if none is given, a logger resolved from the caller.
     */
    @Override
    public void log(String callerFQCN, String messagePrefix, Object message, LogManager.Level level, Object loggerObject) {

        Stopwatch s = loggingTime.start();
        Priority log4jLevel = convertLevel(level);
        Logger logger = null;
        if (loggerObject != null) {
            logger = (Logger) loggerObject;
        } else {
            logger = getLoggerWithFQCN(callerFQCN);
        }
        // For a Throwable the prefix becomes the log message and the throwable is attached;
        // otherwise the message object is logged and the prefix is not used.
        if (message instanceof Throwable) {
            logger.log(callerFQCN, log4jLevel, messagePrefix, (Throwable) message);
        } else {
            logger.log(callerFQCN, log4jLevel, message, null);
        }
        s.stop();

    }

    /**
     * Logs the information to the logger name specified. Additivity of that
     * logger is turned off, and the custom events appender is attached if the
     * logger is not defined in the log4j properties.
     */
    @Override
    public void log(Object message, LogManager.Level level, String className) {
        LoggingAspect.setUserContextInfo();
        // Additivity is switched off so these events reach only this logger's own appenders, not
        // those of parent or root loggers.
        Logger logger = LoggerCache.getInstance().getOrCreateLogger(className);
        if (logger.getAdditivity()) {
            logger.setAdditivity(false);
        }
        configureCustomEventsAppenderIfEligible(className, logger);
        logger.log(convertLevel(level), message);
    }

    /**
     * Starts the log4j Peforms basic initialization
     */
    @Override
    public void start() {
        try {
            // Any failure reading the property, including a missing property source, falls back to
            // NETFLIX.
            System.setProperty(APPNAME, FastProperty.getInstance(APPINFO_NAME).getString(NETFLIX_STRING));
        } catch (Throwable th) {
            System.setProperty(APPNAME, NETFLIX_STRING);
        }
        try {
            // Configuration receives a copy, so entries it adds or changes do not alter the props
            // map that later calls read.
            Properties propsClone = (Properties) props.clone();
            LoggingConfiguration.getInstance().configure(propsClone);
            LoggerCache.getInstance();
            logger.info("Adding netflix configuration listener for logging");
        } catch (Exception e) {
            logger.error("Problem with configuring LogManager", e);

        }

    }

    /**
     * Debug is checked on the logger named by CALLER_FQCN, not on the caller's class. Example:
     * "a={} b={}" with {1,2} gives "a=1 b=2"; "x {} y" with {5} gives "x 5 y". A count mismatch or
     * null input goes to stderr and nothing is logged.
     */
    public void logIfDebugEnabled(String formatString, Object[] o, LogManager.Level level) {

        Logger logger = null;
        if (!(logger = getLogger(CALLER_FQCN)).isDebugEnabled())
            return;

        if (formatString == null || o == null) {
            System.err.println("logIfDebugEnabled : The format string or the value list is invalid.");
            return;
        }
        // split drops trailing empty strings, which is why both o.length and o.length + 1 pieces
        // are accepted.
        String formatStringArray[] = formatString.split("\\{}");
        String returnString = "";
        int objectLength = o.length;
        if (formatStringArray.length == o.length || formatStringArray.length == (o.length + 1)) {
            for (int i = 0; i < formatStringArray.length; i++) {
                returnString += formatStringArray[i] + ((i < objectLength) ? o[i] : "");
            }
            logger.log(convertLevel(level), returnString);
            Log4jCallingStack.setCallingStack(null);
            return;
        } else {
            System.err
                    .println("logIfDebugEnabled : The format string tokens({}) does not match the number of parameters in the value list");
            return;
        }

    }

    /**
     * Contextual lookup runs when props is null or the property parses as true (case-insensitive).
     * The caller class comes from LoggingContext location info for callerFQCN; if that throws, the
     * adapter's own name is kept. With contextual logging off, the adapter's own logger is
     * returned.
     */
    private Logger getLoggerWithFQCN(String callerFQCN) {
        Logger logger = null;
        Stopwatch s = fqcnTime.start();
        if (null == props || Boolean.TRUE.equals(Boolean.valueOf(props.getProperty(CONTEXTUAL_LOGGING)))) {
            String callingClass = Log4jLoggingAdapter.class.getName();
            try {
                callingClass = LoggingContext.getInstance().getLocationInfo(Class.forName(callerFQCN)).getClassName();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            logger = LoggerCache.getInstance().getOrCreateLogger(callingClass);
        }

        if (null == logger) {
            logger = LoggerCache.getInstance().getOrCreateLogger(Log4jLoggingAdapter.class.getName());
        }
        if (s != null) {
            s.stop();
        }
        return logger;
    }

    /**
     * A null argument throws RuntimeException rather than returning false.
     */
    @Override
    public boolean isDebugEnabled(Object loggerName) {
        if (loggerName == null) {
            throw new RuntimeException("Logger name cannot be null");
        }

        return ((Logger) loggerName).isDebugEnabled();
    }

    @Override
    public boolean isLevelEnabled(Object loggerName, LogManager.Level level) {
        if (loggerName == null) {
            throw new RuntimeException("Logger name cannot be null");
        }
        return ((Logger) loggerName).isEnabledFor(convertLevel(level));
    }

    @Override
    public Logger getLogger(String loggerName) {
        return LoggerCache.getInstance().getOrCreateLogger(loggerName);
    }

    /**
     * Stops configuration, stops the three named batchers, stops configuration again, shuts log4j
     * down, removes the batchers from the factory and clears the logger cache.
     */
    @Override
    public void stop() {
        LoggingConfiguration.getInstance().stop();

        MessageBatcher batcher = null;

        String loggerBatcherName = "com.netflix.logging";
        batcher = BatcherFactory.getBatcher(loggerBatcherName);
        if (batcher != null) {
            batcher.stop();
        }
        String defaultBatcherName = "netflix.messaging.DEFAULT";
        batcher = BatcherFactory.getBatcher(defaultBatcherName);
        if (batcher != null) {
            logger.info("Stopping DEFAULT ");
            batcher.stop();
        }

        String errorBatcherName = "netflix.messaging.NF_ERRORS";
        batcher = BatcherFactory.getBatcher(errorBatcherName);
        if (batcher != null) {
            logger.info("Stopping NF_ERRORS ");
            batcher.stop();
        }
        LoggingConfiguration.getInstance().stop();
        // Shutting down log4j closes the appenders of all its loggers.
        org.apache.log4j.LogManager.shutdown();
        batcher = null;
        BatcherFactory.removeBatcher(loggerBatcherName);
        BatcherFactory.removeBatcher(defaultBatcherName);
        BatcherFactory.removeBatcher(errorBatcherName);

        LoggerCache.getInstance().clearAll();
    }

    /**
     * Applies only when the properties contain no log4j.logger.<className> entry and the logger
     * has no appenders. The appender check is repeated under the lock so two threads cannot both
     * attach. A missing or blank MESSAGEBUS property returns with no appender, so a later call
     * tries again; a class that fails to load throws RuntimeException.
     */
    private void configureCustomEventsAppenderIfEligible(String className, Logger logger) {
        /*
         * Only if the class name is not a defined logger in the log4j
         * properties - In that case we will apply the custom appender and set
         * the level to info if not set
         */
        if (!props.containsKey(LOG4J_LOGGER_CONFIG_PREFIX + className)) {

            // Check if the logger already has appenders and attached to the
            // logger
            boolean loggerHasAppenders = logger.getAllAppenders().hasMoreElements();

            if (!loggerHasAppenders) {
                if (!Level.INFO.equals(logger.getLevel())) {
                    logger.setLevel(Level.INFO);
                }
                synchronized (lock) {
                    // Check again while holding the lock
                    loggerHasAppenders = logger.getAllAppenders().hasMoreElements();
                    if (!loggerHasAppenders) {
                        Logger customEventReferenceLogger = LoggerCache.getInstance().getOrCreateLogger(
                                CUSTOM_EVENT_REFERENCE);
                        if (!customEventReferenceLogger.getAllAppenders().hasMoreElements()) {
                            // The messageBusAppender is not yet loaded
                            Object messageBusAppender = null;
                            try {
                                String appender = props.getProperty(MESSAGEBUS);
                                if (appender == null || appender.trim().length() == 0) {
                                    // No appender configured
                                    return;
                                } else {
                                    messageBusAppender = Class.forName(appender).newInstance();
                                }
                            } catch (Exception e) {
                                throw new RuntimeException("Cannot load MESSAGEBUS appender specified :", e);
                            }

                            // The new appender is added to this logger only, not to
                            // customEventReference, so each eligible class loads its own instance.
                            logger.addAppender((Appender) messageBusAppender);
                        } else {
                            /*
                             * The custom event reference logger is already
                             * defined
                             */
                            logger.addAppender((Appender) customEventReferenceLogger.getAllAppenders().nextElement());
                        }
                    }

                }
            }
        }
    }

    /**
     * Holds one stack element per thread; the adapter itself only ever clears it.
     */
    public static class Log4jCallingStack {
        private static ThreadLocal<StackTraceElement> callingStack = new ThreadLocal<StackTraceElement>();

        private Log4jCallingStack() {
        }

        public static StackTraceElement getCallingStack() {
            return callingStack.get();
        }

        public static void setCallingStack(StackTraceElement stack) {
            callingStack.set(stack);
        }
    }

    /**
     * A null or unmatched level falls back to INFO.
     */
    private Priority convertLevel(LogManager.Level level) {
        if (LogManager.Level.DEBUG.equals(level)) {
            return Level.DEBUG;
        } else if (LogManager.Level.INFO.equals(level)) {
            return Level.INFO;
        } else if (LogManager.Level.WARN.equals(level)) {
            return Level.WARN;
        } else if (LogManager.Level.ERROR.equals(level)) {
            return Level.ERROR;
        } else if (LogManager.Level.FATAL.equals(level)) {
            return Level.FATAL;
        }
        return Level.INFO;
    }
}

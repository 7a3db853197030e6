/*
 * A log4j appender that forwards logging events to a shared MessageDestinationDispatcher instead
 * of writing them locally. For a String message, append formats the event with the layout, adds
 * the caller's location, level and country id to a LogEntry, and sends it as the event map built
 * by NFLogger.createEventMap. A HashMap message goes to the dispatcher unchanged. The dispatcher
 * and the isInitialized and hasShutdown flags are static, so every instance shares them. The
 * dispatcher is created on the first append, and stop() tears it down. A per-thread flag drops
 * events raised while the same thread is already inside append.
 */
package com.netflix.logging;

import com.netflix.config.FastProperty;
import com.netflix.logging.aspects.LoggingAspect;
import com.netflix.logging.dto.LogEntry;
import com.netflix.logging.messaging.MessageDestinationDispatcher;
import com.netflix.platform.core.PlatformManager;

import java.io.Serializable;
import java.util.HashMap;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

public class NFMessageAppender extends AppenderSkeleton {

    private static final ILog LOGGER = LogManager.getLogger(NFMessageAppender.class);

    /**
     * Static object that is used to decide if the process is already in a log
     * method.
     */
    protected static final ThreadLocal<Boolean> isInLogger = new ThreadLocal<Boolean>();

    /**
     * Shared by every instance and subclass. Created on the first append through getDispatcher and
     * cleared by stop().
     */
    protected static MessageDestinationDispatcher messageDestinationDispatcher;

    /**
     * True once append has run its setup block. close() and stop() reset it, so the next append
     * runs that block again.
     */
    protected static volatile boolean isInitialized;

    // Set once stop() has been called.
    private static volatile boolean hasShutdown;

    /**
     * Defaults to true and is read on every isMessagebusEnabled call.
     */
    private static FastProperty.BooleanProperty messagebusEnabled = new FastProperty.BooleanProperty("netflix.logging.messagebus", true);

    /**
     * Must be non-empty while the message bus is enabled, or construction fails in
     * validateMessagebusProperty.
     */
    private static FastProperty.StringProperty env = new FastProperty.StringProperty("netflix.environment", null);

    /**
     * Default constructor
     */
    public NFMessageAppender() {
        // Runs the enabled check first, so a missing environment value makes the constructor
        // throw. hasShutdown is static, so clearing it affects all instances, while the guard is
        // cleared only for the constructing thread.
        validateMessagebusProperty();
        hasShutdown = false;
        isInLogger.set(Boolean.FALSE);
    }

    public void append(LoggingEvent event) {

        LocationInfo locationInfo;
        String lineNumber = null;
        String fileName = null;
        String methodName = null;
        boolean entered = false;

        try {
            if (!isMessagebusEnabled()) {
                return;
            }

            // The value is null on threads other than the one that built the appender, which
            // counts as not logging. True means this thread is already inside append, for example
            // because the dispatcher itself logged, so the event is dropped to prevent recursion.
            if (isInLogger.get() != null && isInLogger.get()) {
                return;
            }

            isInLogger.set(true);
            entered = true;
            boolean isLogEntry = true;

            // Extract the message to be logged
            Object objectMessage = event.getMessage();
            Throwable throwable = null;
            String message = null;
            if (objectMessage instanceof String) {
                message = (String) event.getMessage();
            } else {
                isLogEntry = false;
            }

            // When a layout is set, its formatted output replaces the raw String.
            if (this.layout != null) {
                message = this.getLayout().format(event);
            }

            // A layout that ignores throwables leaves the stack trace out of its output, so in
            // that case the throwable is carried separately in the LogEntry.
            if (this.layout != null && this.layout.ignoresThrowable()) {
                ThrowableInformation throwableInfo = event.getThrowableInformation();
                if (throwableInfo != null) {
                    throwable = throwableInfo.getThrowable();
                }
            }

            // Double-checked setup: the volatile flag skips the lock after the first call. An
            // existing dispatcher, for example one kept by close(), is reused.
            if (!isInitialized) {
                synchronized (MessageDestinationDispatcher.class) {
                    if (messageDestinationDispatcher == null) {
                        messageDestinationDispatcher = getDispatcher();
                    }
                    isInitialized = true;
                }
            }

            if (isLogEntry) {
                // Extract location information (line number, method and file name)
                locationInfo = event.getLocationInformation();
                if (locationInfo != null) {
                    lineNumber = locationInfo.getLineNumber();
                    methodName = locationInfo.getMethodName();
                    fileName = locationInfo.getFileName();
                }

                // Create the log entry DTO object. Cast the log level, from the
                // Log4J level type to the LogManager.
                LogEntry logEntry = new LogEntry(message, event.getLoggerName(), throwable, convertLevel(event.getLevel()).getLevelValue(),
                        lineNumber, methodName, fileName, LoggingAspect.getOrSetCountryId());

                // Log the message.
                logMessage(logEntry);
            } else {
                // Non-String messages skip the LogEntry path. A HashMap is dispatched as it is,
                // and anything else is only reported on standard output.
                if (objectMessage instanceof HashMap) {
                    @SuppressWarnings("unchecked")
                    HashMap<String, String> message1 = (HashMap<String, String>) objectMessage;
                    messageDestinationDispatcher.processMessage(message1);
                } else {
                    System.out.println("Unexpected message in the appender :" + objectMessage.getClass());
                }
            }
        } catch (Throwable error) {
            // Every failure, errors included, is printed and swallowed, so append never throws to
            // the logging caller.
            error.printStackTrace();
        } finally {
            // Reset the re-entrancy flag when this call set it.
            if (entered) {
                isInLogger.set(Boolean.FALSE);
            }
        }
    }

    /**
     * Subclasses override this to choose the dispatcher. It is called under the class lock, only
     * while the shared field is null.
     */
    protected MessageDestinationDispatcher getDispatcher() {
        return new MessageDestinationDispatcher();
    }

    @Override
    public void activateOptions() {
        // Lets appending resume after stop(), which otherwise blocks it through
        // isMessagebusEnabled.
        hasShutdown = false;
    }

    @Override
    public void close() {
        closed = true;
        // Leaves the dispatcher in place, so the next append reuses it when it runs setup again.
        isInitialized = false;
    }

    /**
     * hasShutdown is set before the dispatcher is stopped and dropped, so isMessagebusEnabled
     * turns false and later appends return early.
     */
    public static void stop() {
        hasShutdown = true;

        if (messageDestinationDispatcher != null) {
            messageDestinationDispatcher.stopMessagingManager();
        }

        if (isInitialized) {
            isInitialized = false;
        }
        messageDestinationDispatcher = null;
    }

    @Override
    public boolean requiresLayout() {
        return true;
    }

    /**
     * Change the log level from the Log4J type to the more generic
     * LogManager.Level type.
     * 
     * @param level
     *            Log level, in Log4J
     * @return Generic log level.
     */
    private LogManager.Level convertLevel(org.apache.log4j.Level level) {
        // Maps by name: a log4j WARN becomes LogManager.Level.valueOf("WARN"), so every log4j
        // level name in use must also exist in LogManager.Level.
        return LogManager.Level.valueOf(level.toString());
    }

    /**
     * @param logEntry
     *            Message to be logged, as a LogEntry DTO object.
     */
    protected void logMessage(LogEntry logEntry) throws Throwable {

        // Exceptions thrown here propagate up to the catch block in append.
        messageDestinationDispatcher.processMessage(NFLogger.createEventMap(logEntry));
    }

    protected boolean isMessagebusEnabled() {
        boolean isMessagebusEnabled = true;
        // Evaluated outside the try, so a failure here propagates without being wrapped.
        boolean isMessagingComponentInited = PlatformManager.getInstance().getComponentInitializedList().contains(PlatformManager.COMPONENT_MESSAGING);
        try {
            // All three must hold: the property is on, the messaging component is initialized, and
            // stop() has not been called since the last reset.
            isMessagebusEnabled = messagebusEnabled.get() && isMessagingComponentInited && !hasShutdown;

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return isMessagebusEnabled;
    }

    public static boolean isInitialized() {
        return isInitialized;
    }

    protected void validateMessagebusProperty() {
        if (isMessagebusEnabled()) {
            // Only checked while forwarding is enabled, so disabling the bus removes the
            // environment requirement.
            if (env.get() == null || env.get().length() == 0) {
                throw new RuntimeException(
                        "Messagebus is enabled and the environment value is not specified. Either disable messagebus by passing the property netflix.logging.messagebus=false or specifiy the property netflix.environment(dev/test/prod)");
            }
        }
    }

    @Deprecated
    public static void processMessage(Serializable message) {
        // Sends straight to the dispatcher, skipping the enabled check and the re-entrancy guard.
        // Before the first append it only prints a warning to standard error.
        if (messageDestinationDispatcher == null) {
            System.err.println("The Messaging subsystem has not been initialized yet!!");
        } else {
            try {
                messageDestinationDispatcher.processMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}

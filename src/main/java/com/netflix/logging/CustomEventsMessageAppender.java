/*
 * Log4j appender that turns each event whose message is a String or null into a LogEntry and
 * passes it to the LogManager. Before passing it on, it copies the event's String-keyed MDC values
 * and the auto scale group setting into the logging context. A thread-local flag blocks re-entry:
 * while append runs on a thread, any nested call on that thread returns at once, so logging done
 * during forwarding cannot recurse. Messages of other types are only printed to standard output.
 */
package com.netflix.logging;

import com.google.common.base.Strings;
import com.netflix.blitz4j.LoggingContext;
import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.aspects.LoggingAspect;
import com.netflix.logging.dto.LogEntry;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

/**
 * 
 * <p>Forwards log4j events whose messages are instances of {@link String} to the
 * {@link LogManager} as {@link LogEntry} events.
 *
 */
public class CustomEventsMessageAppender extends AppenderSkeleton {
    /**
     * Per-thread re-entry flag; null or false means the thread is not currently inside append.
     */
    protected static final ThreadLocal<Boolean> isInLogger = new ThreadLocal<Boolean>();
    
    /**
     * Only String instances are forwarded.  Any other type of instances, if appended,
     * will not be forwarded.
     *
     */
    protected void append(LoggingEvent event) {
        if(isInLogger.get() != null && isInLogger.get().booleanValue())
            return;
        // Set before any work, so logging triggered on this thread by LogManager or configuration
        // lookups is dropped rather than recursing.
        isInLogger.set(true);
        
        LocationInfo locationInfo = null;
        String lineNumber = null;
        String fileName   = null;
        String methodName = null;
        
        try {
            boolean isLogEntry = true;
            Object  objectMessage = event.getMessage();
            Throwable throwable = null;
            String message = null;
            
            // A null message still counts as a log entry; its text stays null unless a layout
            // formats it.
            if(objectMessage != null && !(objectMessage instanceof String) ) {
               isLogEntry = false;
            } else {
               message = (String)event.getMessage();
            }
            
            // Checking if a layout exists for this appender
            if(layout != null) {
               // When a layout is set, its formatted output replaces the raw message text.
               message = getLayout().format(event);
            }
            
            // Checking if throwable needs to be ignored
            ThrowableInformation throwableInfo = null;
            // The throwable is attached only when a layout exists and reports that it ignores
            // throwables; otherwise it stays null.
            if(layout != null && layout.ignoresThrowable()) {
                throwableInfo = event.getThrowableInformation();
                if(throwableInfo != null) {
                    throwable = throwableInfo.getThrowable();
                }
            }
            
            if(isLogEntry) {
                locationInfo = LoggingContext.getInstance().getLocationInfo(event);
                if(locationInfo != null) {
                    lineNumber = locationInfo.getLineNumber();
                    methodName = locationInfo.getMethodName();
                    fileName   = locationInfo.getFileName(); 
                }
                
                // The log4j level name must match a LogManager.Level constant, or valueOf throws
                // and the event is lost.
                LogEntry logEntry = new LogEntry(message, event.getLoggerName(),
                        throwable, LogManager.Level.valueOf(event.getLevel()
                                .toString()).getLevelValue(), lineNumber, methodName, fileName);
                
                // Let the logging context extract the mdc values that are set to log MDC
                for (Object mdcName : event.getPropertyKeySet()) {
                    // MDC keys that are not Strings are skipped.
                    if (String.class.isInstance(mdcName)) {
                        LoggingAspect.setLoggingContext((String) mdcName, event.getMDC((String) mdcName), false);
                    }
                }
                String asg = NetflixConfiguration.getConfigInstance().getString("NETFLIX_AUTO_SCALE_GROUP");
                if (!Strings.isNullOrEmpty(asg)) {
                    LoggingAspect.setLoggingContext("asg", asg, false);
                }
                
                LogManager.getLogManager().logEvent(logEntry);
            } else {
            	System.out.println("Unexpected message in the appender :" + objectMessage.getClass());
            }
        } finally {
            // Clearing in finally lets the thread log again even if forwarding threw.
            isInLogger.set(false);
        }
    }

    /**
     * Currently unsupported.
     */
    public void close() {}

    /**
     * This appender requires a layout.
     */
    public boolean requiresLayout() {
        // The code above still forwards the raw message when no layout is set.
        return true;
    }
}

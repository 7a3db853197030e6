/*
 * Log4j appender that turns string log events into LogEntry objects and publishes them on the
 * shared event bus. It only acts on events whose MDC carries a "contextlevel" value. The message
 * text comes from the layout when one is set, and the caller's file, method and line come from
 * LoggingContext. Any failure while building or publishing is reported through the appender's
 * error handler instead of being thrown.
 */
package com.netflix.logging;

import com.netflix.blitz4j.LoggingContext;
import com.netflix.eventbus.impl.EventBusProvider;
import com.netflix.eventbus.spi.EventBus;
import com.netflix.logging.dto.LogEntry;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

public class RequestLevelLoggingEventBusAppender extends AppenderSkeleton {

	private EventBus eventBus = EventBusProvider.getEventBus();
	
	@Override
	protected void append(LoggingEvent event) {
		/*
		 * If the context log level is not set we return.
		 */
		if (event.getMDC("contextlevel") == null) {
			return;
		}
		try {
			LocationInfo locationInfo = null;
			String lineNumber = null;
			String fileName = null;
			String methodName = null;
			boolean isLogEntry = true;
			Object objectMessage = event.getMessage();
			Throwable throwable = null;
			String message = null;
			
			// A null message still counts as a log entry; only a non-string message object is
			// rejected, and its class is printed to standard output.
			if( (objectMessage != null) && (!(objectMessage instanceof String)))
				isLogEntry = false;
			else
				message = (String) event.getMessage();
			
			if( layout != null) {
				message = getLayout().format(event);
			}	
			
			// The throwable is attached only when the layout does not render it itself, so the
			// stack trace is not carried twice.
			if( (layout != null) && layout.ignoresThrowable()) {
				ThrowableInformation throwableInfo = event.getThrowableInformation();
				if (throwableInfo != null) {
					throwable = throwableInfo.getThrowable();
				}
			}
			
			if( isLogEntry ) {			
				locationInfo = LoggingContext.getInstance().getLocationInfo(event);
				if( locationInfo != null) {
					lineNumber = locationInfo.getLineNumber();				
					methodName = locationInfo.getMethodName();
					fileName = locationInfo.getFileName();
				}
				
				// The log4j level is converted by name to LogManager.Level to get the numeric
				// level value stored in the entry.
				LogEntry logEntry = new LogEntry(message, event.getLoggerName(), throwable, 
					LogManager.Level.valueOf(event.getLevel().toString()).getLevelValue(),		
					lineNumber,methodName,fileName);
				eventBus.publish(logEntry);	
			} else {
				System.out.println("Unexpected message in the appender :" + objectMessage.getClass());
			}
		} catch(Throwable e) {
			errorHandler.error("Unable to publish log entry: " + e,
				(e instanceof Exception) ? (Exception) e : null, ErrorCode.GENERIC_FAILURE);
		}
	}

	@Override
	public void close() {

	}

	@Override
	public boolean requiresLayout() {
		return true;
	}

}

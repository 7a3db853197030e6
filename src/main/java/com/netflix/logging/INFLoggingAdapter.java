package com.netflix.logging;

/**
 * An interface to be implemented by any external adapter
 * logger that wants to be used by this logging
 * abtraction layer.
 * 
 */
public interface INFLoggingAdapter {
    String PLATFORM_INITIALIZATION_ERROR = "You cannot log events before LogManager in Platform is initialized" ;
    String LOGGING_IMPLEMENTATION_PACKAGE_PREFIX  = "log4j";
    void log(String errorMessage,Object o,LogManager.Level severity);
    /**
     * The logger argument is an object from this adapter's getLogger. Implementations cast it to
     * their own logger type.
     */
    void log(String errorMessage,Object o,LogManager.Level severity, Object logger);
    void log(Object o,LogManager.Level severity, String logType);
    boolean isDebugEnabled(Object loggerRef);
    boolean isLevelEnabled(Object loggerName, LogManager.Level severity);
    void start();
    void stop();
	Object getLogger(String name);
	/**
	 * callerFQCN names the class whose frames are skipped when the caller's location is worked
	 * out.
	 */
	void log(String callerFQCN, String errorMessage, Object o, LogManager.Level severity, Object logger);
}

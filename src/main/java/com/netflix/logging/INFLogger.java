package com.netflix.logging;

import com.netflix.logging.annotations.Annotatable;
import com.netflix.logging.dto.CountEntry;
import com.netflix.logging.dto.TracerEntry;

import java.util.Properties;

/**
 * An interface to be implemented by the INF Logging abstraction.
 *
 */
public interface INFLogger {

   	/**
     * New tracer system supported by the logger.
     */
    public void logTracer(TracerEntry tracer);
    
    /**
     * Log ONLY stats information.
     */
    public void logCounter(CountEntry counter);
    
    /**
     * Records an annotated event.
     */
    public void logEvent(Annotatable e);
    
    /**
     * May return null; both implementations here do.
     */
    public Properties getProperties();

    /**
     * start and stop bring the logger into and out of service. The implementations here only
     * announce the change.
     */
    public void start();

    public void stop();
}

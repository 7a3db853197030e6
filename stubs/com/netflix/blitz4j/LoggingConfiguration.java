/*
 * Stand-in for the blitz4j log4j configuration class: it hands the given properties on to
 * log4j 1.2's PropertyConfigurator. Appenders stay synchronous (the batcher.* keys that set up
 * asynchronous appenders are ignored).
 */
package com.netflix.blitz4j;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;

public class LoggingConfiguration {

    private static final String SHOULD_LOAD_LOG4J_PROPERTIES = "netflix.blitz4j.shouldLoadLog4jProperties";

    private static final LoggingConfiguration INSTANCE = new LoggingConfiguration();

    public static LoggingConfiguration getInstance() {
        return INSTANCE;
    }

    /**
     * Configures log4j from props. Unless netflix.blitz4j.shouldLoadLog4jProperties is "false",
     * log4j.properties from the classpath is read first and props override it.
     */
    public synchronized void configure(Properties props) {
        Properties all = new Properties();
        if (!"false".equalsIgnoreCase(props.getProperty(SHOULD_LOAD_LOG4J_PROPERTIES))) {
            InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("log4j.properties");
            if (in != null) {
                try {
                    all.load(in);
                    in.close();
                } catch (Exception e) {
                    throw new RuntimeException("Cannot read log4j.properties", e);
                }
            }
        }
        all.putAll(props);
        PropertyConfigurator.configure(all);
    }

    /**
     * Nothing runs in the background here, so there is nothing to stop; log4j itself is shut down
     * by the caller.
     */
    public void stop() {
    }
}

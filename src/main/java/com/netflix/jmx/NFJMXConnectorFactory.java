package com.netflix.jmx;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Static helpers that bound JMXConnectorFactory.connect with an optional timeout.
 */
public class NFJMXConnectorFactory {
    /**
     * Creates a connection to a JMX endpoint defined by <code>serviceURL</code>.
     *
     * @param serviceURL Defines the service URL for a JMX connection.
     * @return <code>JMXConnector</code>.
     */
    public static JMXConnector connect(JMXServiceURL serviceURL)
            throws java.io.IOException {
        return connect(serviceURL, null);
    }

    /**
     * Creates a connection to a JMX endpoint defined by <code>serviceURL</code>.
     *
     * @param serviceURL Defines the service URL for a JMX connection.
     * @param environment Defines the environment variable.
     * @return <code>JMXConnector</code>.
     *
     */
    public static JMXConnector connect(JMXServiceURL serviceURL,
                                       Map<String, ?> environment)
            throws java.io.IOException {
        // A timeout of 0 waits with no limit.
        return connect(serviceURL, environment, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * connect.
     *
     * @param serviceURL Defines the service URL for a JMX connection.
     * @param timeout the connect timeout, 0 for none
     * @param timeUnit the unit of the timeout
     * @return <code>JMXConnector</code>.
     */
    public static JMXConnector connect(JMXServiceURL serviceURL, long timeout, TimeUnit timeUnit)
            throws java.io.IOException {
        return connect(serviceURL, null, timeout, timeUnit);
    }

    /**
     * connect.
     *
     * @param serviceURL Defines the service URL for a JMX connection.
     * @param environment Defines the environment variable.
     * @param timeout the connect timeout, 0 for none
     * @param timeUnit the unit of the timeout
     * @return <code>JMXConnector</code>.
     */
    public static JMXConnector connect(JMXServiceURL serviceURL,
                                       Map<String, ?> environment,
                                       long timeout, TimeUnit timeUnit)
            throws java.io.IOException {

        // Connects on a separate daemon thread. A timeout or any other failure surfaces as an
        // IOException; other failures are logged rather than attached as the cause.
        return (JMXConnector) TimedThreadExecutor.execute(new ConnectionThread(serviceURL, environment), timeout, timeUnit);
    }

    /**
     * Holds the arguments so the connect call can run on the executor thread.
     */
    private static class ConnectionThread implements Callable {
        JMXServiceURL serviceURL;
        Map<String, ?> environment;

        public ConnectionThread(JMXServiceURL serviceURL, Map<String, ?> environment) {
            this.serviceURL = serviceURL;
            this.environment = environment;
        }

        public Object call() throws Exception {
            return JMXConnectorFactory.connect(serviceURL, environment);
        }
    }
}

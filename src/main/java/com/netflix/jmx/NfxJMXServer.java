package com.netflix.jmx;

/**
 * <code>NfxJMXServer</code> an interface to control the server through JMX
 */
public interface NfxJMXServer {

    /**
     * The public method names of this interface are the only commands BasicNfxJMXClientImpl
     * accepts, so a method added here becomes remotely callable.
     */
    Object getJMXObject();

    Runnable getShutdownHook();

    /**
     * Stop the server
     */
    public void stop();

    public boolean isRunning();

    public String status();

    /**
     * Invoke an action on the server using JMX
     * @param jmxPort the JMX port to be used for the command
     * @param command the command to be executed
     * @return an object that represents the output returned from invoking the command
     */
    public Object invokeUsingJMX(String jmxPort, String command);

    public void  cleanResources();

}

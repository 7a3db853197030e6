package com.netflix.jmx;

/**
 * A null port or command is rejected by BasicNfxJMXClientImpl. The port string is placed into the
 * RMI service URL as given.
 */
public interface NfxJMXClient {
    /**
     * Sends the given command to the jmx endpoint mentioned by <code>jmxHost</code> and <code>jmxPort</code>
     * @param jmxHost the host that runs the JMX endpoint
     * @param jmxPort the port under which the JMX endpoint is listening
     * @param command the JMX command to be sent
     * @param jmxClassName the classname of the JMX MBean that the jmx command operates on
     * @return Object that represents the return value
     * @throws Exception if an error occurs
     */
    public abstract Object invokeUsingJMX(String jmxHost, String jmxPort, String command, String jmxClassName) throws Exception ;

}

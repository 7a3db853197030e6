/*
 * Connects to a remote JMX agent over RMI and runs one named command against one MBean, either
 * from code or from the command line through main. A command must match a public method name of
 * NfxJMXServer, collected once by reflection into a static list. Commands starting with is or get
 * are read as attributes; others are invoked as operations with no arguments. The MBean name is
 * derived from a fully qualified class name, and the connector opened for each call is closed in a
 * finally block.
 */
package com.netflix.jmx;

import java.io.IOException;
import java.lang.reflect.Method;
import java.rmi.UnmarshalException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class BasicNfxJMXClientImpl implements NfxJMXClient {
    /**
     * List of allowed methods to be called from the client
     * This will dynamically generate a set of methods from the {@link NfxJMXServer}
     */
    private static List<String> jmxServerMethodNames = getMethodNames();

    /* (non-Javadoc)
         * @see com.netflix.jmx.NfxJMXClient#invokeUsingJMX(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
         */
    public Object invokeUsingJMX(String jmxHost, String jmxPort, String command, String jmxClassName)
            throws Exception {
        if ((jmxPort == null) || command == null) {
            throw new RuntimeException("JMX Port or Command not specified");
        }
        // Validation runs before any connection is opened, so an unknown command fails without
        // network access.
        validate(command);
        // For example a.b.MyDaemon becomes the ObjectName a.b:class=MyDaemon, matching how the
        // server base class registers itself.
        ObjectName jmxObjectName = getJMXObjectName(jmxClassName);
        // Standard RMI-registry form: the host and port name the registry, and jmxrmi is the bound
        // connector name.
        String jmxURL = "service:jmx:rmi:///jndi/rmi://" + jmxHost + ":" + jmxPort + "/jmxrmi";
        JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(jmxURL), null);
        try {
            MBeanServerConnection connection = connector.getMBeanServerConnection();
            // An exact name without wildcards matches zero or one MBean; with zero matches the
            // method returns null without error.
            Set<ObjectName> objectSet = connection.queryNames(jmxObjectName, null);
            Object returnObject = null;
            if (objectSet != null && objectSet.size() == 1) {
                try {
                    // An is/get command reads the attribute (isRunning is the attribute Running); any
                    // other command is an operation invoked with no arguments.
                    String attribute = command.startsWith("is") ? command.substring(2)
                            : command.startsWith("get") ? command.substring(3) : null;
                    // For example, status is not an is/get name, so it is invoked as an operation,
                    // while getFoo reads attribute Foo.
                    returnObject = attribute != null ? connection.getAttribute(objectSet.iterator().next(), attribute)
                            : connection.invoke(objectSet.iterator().next(), command, null, null);
                } catch (UnmarshalException e) {
                    // Server calls exit(0) before returning so catch the UnmarshalException 
                }
            }
            // Null when no single MBean matched, when the operation returns nothing, or when the
            // UnmarshalException was swallowed.
            return returnObject;
        } finally {
            try {
                connector.close();
            } catch (IOException e) {
                // The server may already have exited; nothing more to release
            }
        }
    }

    /**
     * Linear scan of the reflected names; returns the command unchanged on a match and throws
     * otherwise.
     */
    public String validate(String command) {
        for (String method : jmxServerMethodNames) {
            if (method.equals(command)) {
                return command;
            }
        }
        throw new RuntimeException("The command  is not implemented by the Object");
    }

    /**
     * Only names are kept, so overloaded methods add duplicate entries, which the equality lookup
     * in validate tolerates.
     */
    private static List<String> getMethodNames() {
        final Method[] methods = NfxJMXServer.class.getMethods();
        List<String> methodNames = new ArrayList<String>(methods.length);
        for (Method method : methods) {
            methodNames.add(method.getName());
        }
        return methodNames;
    }

    /**
     * Usage
     */
    private static void usage() {
        System.out.println("Usage : java BasicNfxJMXClientImpl <JMX_CLASS_NAME> <JMX_COMMAND> <JMX_HOST> <JMX_PORT>");
    }

    public static ObjectName getJMXObjectName(String className) throws Exception {
        // A class name with no dot makes lastDot -1, and substring(0, -1) then throws
        // StringIndexOutOfBoundsException.
        int lastDot = className.lastIndexOf('.');
        return new ObjectName(className.substring(0, lastDot) + ":class=" + className.substring(lastDot + 1));
    }

    public static void main(String[] args) {
        NfxJMXClient jmxClient = new BasicNfxJMXClientImpl();
        if (args.length != 4) {
            usage();
            return;
        }
        Object o = null;
        try {
            // Arguments arrive as class, command, host, port and are reordered to match
            // invokeUsingJMX's parameters.
            o = jmxClient.invokeUsingJMX(args[2], args[3], args[1], args[0]);
        } catch (Exception e) {
            // On failure the trace is printed and o stays null, so no result line follows.
            e.printStackTrace();
        }
        if (o != null) {
            System.out.println(o.toString());
        }
    }
}

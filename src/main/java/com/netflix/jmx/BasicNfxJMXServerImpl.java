/*
 * Base for standalone daemons controlled over JMX. Construction registers the object from
 * getJMXObject as a standard MBean in the platform MBean server, named after its class, and
 * installs a JVM shutdown hook that runs cleanResources. stop exits the JVM. invokeUsingJMX lets
 * the process act as its own client by calling BasicNfxJMXClientImpl against localhost with the
 * same class name, and subclasses supply cleanResources.
 */
package com.netflix.jmx;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

/**
 * A base class to be used for implementing standalone Daemon Service that can be controlled through JMX
 */
public abstract class BasicNfxJMXServerImpl extends StandardMBean implements NfxJMXServer {

    public BasicNfxJMXServerImpl() throws Exception {
        this(NfxJMXServer.class);
    }
    
    public BasicNfxJMXServerImpl(Class<? extends NfxJMXServer> c) throws Exception {
        // The interface passed to StandardMBean decides which attributes and operations JMX
        // exposes.
        super(c);
        // These run from the constructor, so subclass overrides of getJMXObject or getShutdownHook
        // execute before the subclass's own fields are initialized.
        registerJMXObject(getJMXObject());
        addShutdownHook(getShutdownHook());
    }

    public void stop() {
        // Exiting runs the registered shutdown hook, so cleanResources executes; a remote caller
        // then sees the UnmarshalException the client swallows.
        System.exit(0);
    }

    /* (non-Javadoc)
      * @see com.netflix.jmx.NfxJMXServer#invokeUsingJMX(java.lang.String, java.lang.String)
      */
    public Object invokeUsingJMX(String jmxPort, String command) {
        Object o = null;
        NfxJMXClient jmxClient = new BasicNfxJMXClientImpl();
        try {
            // The class name given here and the one used at registration both come from
            // getJMXObject().getClass(), so the client's derived name finds the registered MBean.
            o = jmxClient.invokeUsingJMX("localhost", jmxPort, command, getJMXObject().getClass().getName() );
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return o;
    }

    /**
     * Override this method to add implementation for custom clean up actions
     * Invoked from the shutdown hook thread
     */
    public abstract void cleanResources();

    private void addShutdownHook(Runnable  runnable) {
        Runtime.getRuntime().addShutdownHook(new Thread(runnable));
    }

    private void registerJMXObject(Object  o) {
        if ( null == o) {
            throw new RuntimeException("Cannot register JMX Mbean. The object is null");
        }
        try {
            final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            // A second instance of the same class in one JVM gets the same name, so registration
            // throws and is wrapped as a RuntimeException.
            mbs.registerMBean(o, getJMXObjectName(o.getClass()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public ObjectName getJMXObjectName(Class c) throws Exception {
        String className = c.getName();
        int lastDot = className.lastIndexOf('.');
        // This derivation must stay identical to the client's getJMXObjectName, or remote lookups
        // match nothing.
        return new ObjectName(className.substring(0, lastDot) + ":class=" + className.substring(lastDot + 1));
    }

    public Runnable getShutdownHook() {
        return new Runnable() {
            @Override
            public void run() {
                cleanResources();
            }
        };
    }
    public  Object getJMXObject() {
        return this;
    }
}

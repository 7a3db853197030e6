/*
 * Runs the JMX client against a daemon MBean over RMI inside this JVM. The first test starts an
 * RMI registry and a connector server on a free port, creates a SampleDaemon, then calls the
 * client's main with class name, command, host and port while System.out is captured. Output is
 * checked only after finally has restored System.out and removed the MBean, the connector server
 * and the registry. The second test checks command validation and object-name building without a
 * server.
 */
package com.netflix.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Test;

public class BasicNfxJMXClientImplTest {

    public static class SampleDaemon extends BasicNfxJMXServerImpl {
        /**
         * Volatile because cleanResources runs on an RMI thread through JMX while the test thread
         * reads the count.
         */
        volatile int cleaned;

        public SampleDaemon() throws Exception {
            super();
        }

        public boolean isRunning() {
            return true;
        }

        public String status() {
            return "sample daemon up";
        }

        public void cleanResources() {
            cleaned++;
        }
    }

    @Test
    public void mainSendsTheCommandToTheDaemonsMBean() throws Exception {
        int port;
        // Binding port 0 yields a free port number; the socket is closed so the registry can take
        // that port.
        ServerSocket probe = new ServerSocket(0);
        port = probe.getLocalPort();
        probe.close();
        Registry registry = LocateRegistry.createRegistry(port);
        JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(
                new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi"), null,
                ManagementFactory.getPlatformMBeanServer());
        server.start();
        SampleDaemon daemon = new SampleDaemon();
        PrintStream saved = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflushing stream, so each line main prints is in buf when it is read.
        System.setOut(new PrintStream(buf, true));
        try {
            // status prints its text, cleanResources prints nothing, and isRunning prints true,
            // which gives the two expected lines.
            BasicNfxJMXClientImpl.main(new String[] {SampleDaemon.class.getName(), "status", "127.0.0.1", String.valueOf(port)});
            BasicNfxJMXClientImpl.main(new String[] {SampleDaemon.class.getName(), "cleanResources", "127.0.0.1", String.valueOf(port)});
            BasicNfxJMXClientImpl.main(new String[] {SampleDaemon.class.getName(), "isRunning", "127.0.0.1", String.valueOf(port)});
            // The daemon's own call finds it too, though it is a nested class.
            assertEquals("sample daemon up", daemon.invokeUsingJMX(String.valueOf(port), "status"));
        } finally {
            System.setOut(saved);
            // The daemon's MBean is unregistered here so the same object name can be registered
            // again later in this JVM.
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(daemon.getJMXObjectName(SampleDaemon.class));
            server.stop();
            UnicastRemoteObject.unexportObject(registry, true);
        }
        // Carriage returns are removed so the comparison also holds where the line separator is
        // CRLF.
        assertEquals("sample daemon up\ntrue\n", buf.toString().replace("\r", ""));
        // cleanResources was invoked once through main, so the count is exactly one.
        assertEquals(1, daemon.cleaned);
    }

    @Test
    public void onlyTheServerInterfacesMethodsAreCommands() throws Exception {
        BasicNfxJMXClientImpl client = new BasicNfxJMXClientImpl();
        // A method of the server interface is returned unchanged as the command name.
        assertEquals("isRunning", client.validate("isRunning"));
        try {
            // getClass exists on every object but is not a server-interface method, so the call
            // fails with a not implemented message.
            client.invokeUsingJMX("127.0.0.1", "1", "getClass", "a.B");
            fail("getClass is no command");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("not implemented"));
        }
        // The package becomes the domain and the simple class name the class key:
        // com.example.MyDaemon gives com.example:class=MyDaemon.
        assertEquals("com.example:class=MyDaemon", BasicNfxJMXClientImpl.getJMXObjectName("com.example.MyDaemon").toString());
    }
}

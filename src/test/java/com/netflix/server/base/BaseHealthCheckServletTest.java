/*
 * Serves the health check servlet from a local server and checks that its HTTP status follows the
 * instance status held by the application info singleton. It must answer 204 while starting, 200
 * when up and 500 with a message when down.
 */
package com.netflix.server.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.appinfo.InstanceInfo.InstanceStatus;

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class BaseHealthCheckServletTest {

    private static LocalServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new LocalServer();
        server.context.addServlet(new ServletHolder(new BaseHealthCheckServlet()), "/healthcheck");
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Puts the shared singleton back to UP, since later tests in the same JVM read it.
        ApplicationInfoManager.getInstance().setInstanceStatus(InstanceStatus.UP);
        server.stop();
    }

    @Test
    public void statusCodesFollowTheInstanceStatus() throws Exception {
        ApplicationInfoManager.getInstance().setInstanceStatus(InstanceStatus.STARTING);
        assertEquals(204, server.call("GET", "/healthcheck", null).status);

        ApplicationInfoManager.getInstance().setInstanceStatus(InstanceStatus.UP);
        assertEquals(200, server.call("GET", "/healthcheck", null).status);
        // The comprehensive query parameter still answers 200 when the instance is up.
        assertEquals(200, server.call("GET", "/healthcheck?comprehensive=true", null).status);

        ApplicationInfoManager.getInstance().setInstanceStatus(InstanceStatus.DOWN);
        LocalServer.Reply down = server.call("GET", "/healthcheck", null);
        assertEquals(500, down.status);
        assertTrue(down.body, down.body.contains("Application status is DOWN"));
    }
}

/*
 * Starts discovery and serves the status page servlet from a local server. It then checks the
 * table of contents and each renderer in both HTML and JSON. It also checks the keyspace renderer
 * that appears once the client manager holds a keyspace, JSONP wrapping, machine-readable output
 * and the error for an unknown name.
 */
package com.netflix.server.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netflix.cassandra.MonitorRegistrySnapshot;
import com.netflix.cassandra.NFAstyanaxManager;
import com.netflix.config.ConfigurationManager;
import com.netflix.discovery.DiscoveryManager;
import com.netflix.discovery.LoopbackInstances;
import com.netflix.discoveryservice.DiscoveryService;

import org.codehaus.jettison.json.JSONObject;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class BaseStatusPageTest {

    /**
     * Renderers expected on every start. The keyspace renderer is not listed because it shows only
     * after a keyspace exists.
     */
    private static final String[] RENDERERS = {"appinfo", "props", "env", "tracers", "counters", "jars", "debug", "sla",
                                               "niws", "discovery", "diagnostic"};
    private static LocalServer server;
    private static DiscoveryService discovery;

    @BeforeClass
    public static void start() throws Exception {
        ConfigurationManager.getConfigInstance().setProperty("netflix.appinfo.name", "statuspage");
        // the instance's discovery client, against the discovery service stand-in
        discovery = LoopbackInstances.startDiscovery();
        LoopbackInstances.initDiscoveryManager();
        server = new LocalServer();
        server.context.addServlet(new ServletHolder(new BaseStatusPage()), "/status");
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Stops in reverse order of start: the page server, then the discovery client, then the
        // discovery service it talks to.
        server.stop();
        DiscoveryManager.getInstance().getDiscoveryClient().shutdown();
        discovery.stop();
    }

    @Test
    public void pageListsAndRendersEachRenderer() throws Exception {
        String toc = server.call("GET", "/status", null).body;
        for (String name : RENDERERS) {
            // Each renderer must be linked from the table of contents as a query of its name. The
            // closing quote is included so that one name cannot match as the prefix of another.
            assertTrue(name, toc.contains("/status?" + name + "\""));
            LocalServer.Reply html = server.call("GET", "/status?" + name, null);
            assertEquals(name, 200, html.status);
            assertTrue(name, html.body.endsWith("</body></html>\n"));
            // format=json switches the same renderer to JSON output.
            LocalServer.Reply json = server.call("GET", "/status?format=json&" + name, null);
            assertEquals(name, 200, json.status);
            // tracers and counters write nothing until the server has started them
            assertTrue(name, json.body.isEmpty() || json.body.startsWith("{") || json.body.startsWith("["));
        }
        assertTrue(server.call("GET", "/status?appinfo", null).body.contains("AppName"));
        assertTrue(new JSONObject(server.call("GET", "/status?format=json&appinfo", null).body).has("appName"));
    }

    @Test
    public void cassandraClientsShowOnceTheManagerRuns() throws Exception {
        ConfigurationManager.getConfigInstance().setProperty("statuscl.statusks.astyanax.servers", "127.0.0.1:9160");
        ConfigurationManager.getConfigInstance().setProperty("statuscl.statusks.astyanax.failOnClusterNotFound", "false");
        // Captures the monitor registry before the manager registers its monitors, so restore in
        // the finally block returns the registry to this state for later tests.
        MonitorRegistrySnapshot monitors = new MonitorRegistrySnapshot();
        NFAstyanaxManager manager = NFAstyanaxManager.getInstance();
        manager.initLibrary();
        manager.getKeyspace("statuscl", "statusks");
        try {
            // The keyspace renderer appears in the table of contents only after the manager has
            // been initialized and a keyspace obtained.
            assertTrue(server.call("GET", "/status", null).body.contains("/status?astyanax\""));
            assertTrue(server.call("GET", "/status?astyanax", null).body.contains("statusks"));
            assertTrue(server.call("GET", "/status?format=json&astyanax", null).body.contains("statusks"));
        } finally {
            monitors.restore();
        }
    }

    @Test
    public void jsonpMachineReadableAndUnknownNames() throws Exception {
        // An upper-case format value is accepted and a POST renders like a GET. A dotted callback
        // name wraps the JSON as cb.x({...});.
        LocalServer.Reply jsonp = server.call("POST", "/status?format=JSON&env&jsonp=cb.x", "");
        assertEquals("application/json", jsonp.connection.getContentType().split(";")[0]);
        assertTrue(jsonp.body, jsonp.body.startsWith("cb.x({") && jsonp.body.endsWith("});"));
        // A callback that is not a plain dotted name is not applied, so the body stays bare JSON.
        assertTrue(server.call("GET", "/status?format=json&env&jsonp=alert(1)", null).body.startsWith("{"));
        // An unknown renderer name in JSON format yields this fixed error object.
        assertEquals("{\"error\":\"Resource not found\"}", server.call("GET", "/status?format=json&nosuch", null).body);
        assertEquals("isHealthy=true", server.call("GET", "/status?machinereadable=1", null).body);
    }
}

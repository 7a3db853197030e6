/*
 * Runs the runtime-property resource in a local Jersey server and takes one property through set,
 * read, delete and read again. The set reply is keyed by property name and carries a success flag.
 * The read reply carries the value and a list of sources, the first of which holds the value just
 * set. After the delete the value reads as null, a delete that names an instance id is refused
 * with 403, and the index renders as HTML when any type is accepted.
 */
package com.netflix.explorers.baseserver.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netflix.server.base.LocalServer;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

public class PropsResourceTest {

    @Test
    public void runtimePropertiesAreSetReadAndDeleted() throws Exception {
        LocalServer server = new LocalServer();
        ServletHolder jersey = new ServletHolder(new ServletContainer());
        jersey.setInitParameter("com.sun.jersey.config.property.packages",
                                "com.netflix.explorers;com.netflix.explorers.baseserver.resources");
        // POJO mapping lets the JSON body of the POST be bound and the replies be written as JSON.
        jersey.setInitParameter("com.sun.jersey.api.json.POJOMappingFeature", "true");
        server.context.addServlet(jersey, "/*");
        server.start();
        try {
            LocalServer.Reply set = server.call("POST", "/baseserver/props", "{\"name\":\"props.test.timeout\",\"value\":\"30\"}",
                                                "Content-Type", "application/json");
            assertEquals(200, set.status);
            // The reply has the shape {"props.test.timeout":{"success":true}}, one entry per
            // property set.
            assertTrue(new JSONObject(set.body).getJSONObject("props.test.timeout").getBoolean("success"));

            JSONObject property = new JSONObject(server.call("GET", "/baseserver/props/props.test.timeout", null,
                                                             "Accept", "application/json").body);
            assertEquals("30", property.getString("value"));
            JSONArray sources = property.getJSONArray("sources");
            assertEquals("30", sources.getJSONObject(0).getString("value"));

            assertTrue(server.call("DELETE", "/baseserver/props/props.test.timeout", null).body.contains("success"));
            // A deleted property is still reported, with a null value rather than a 404.
            assertTrue(server.call("GET", "/baseserver/props/props.test.timeout", null, "Accept", "application/json").body
                       .contains("\"value\":null"));
            // Deleting with an id query parameter is refused outright, even though the property no
            // longer has a value.
            assertEquals(403, server.call("DELETE", "/baseserver/props/props.test.timeout?id=i-1", null).status);

            LocalServer.Reply index = server.call("GET", "/baseserver/props", null, "Accept", "*/*");
            assertTrue(index.body.contains("<h1>Properties") && "text/html".equals(index.connection.getContentType()));
        } finally {
            server.stop();
        }
    }
}

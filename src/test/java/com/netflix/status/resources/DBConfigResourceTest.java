/*
 * Runs the Jersey resources of the com.netflix.status.resources package in a LocalServer. It posts
 * a database property through the dbprops endpoint and lists it back. A post that lacks fields
 * must report failure and store nothing, so the list ends up with only the first property.
 */
package com.netflix.status.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netflix.server.base.LocalServer;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import org.codehaus.jettison.json.JSONArray;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

public class DBConfigResourceTest {

    @Test
    public void propertiesAreAddedAndListed() throws Exception {
        LocalServer server = new LocalServer();
        ServletHolder jersey = new ServletHolder(new ServletContainer());
        jersey.setInitParameter("com.sun.jersey.config.property.packages", "com.netflix.status.resources");
        server.context.addServlet(jersey, "/*");
        server.start();
        try {
            // Every field is given as a query parameter, and the reply reports success true in its
            // body.
            LocalServer.Reply added = server.call("POST",
                    "/v1/platform/base/dbprops?appid=api&countryid=US&env=test&name=timeout&value=30&loginName=ops", "");
            assertEquals(200, added.status);
            assertTrue(added.body, added.body.contains("\"success\":true"));
            // Only appid and value are given, so the reply reports success false.
            assertTrue(server.call("POST", "/v1/platform/base/dbprops?appid=api&value=1", "").body.contains("\"success\":false"));

            JSONArray listed = new JSONArray(server.call("GET", "/v1/platform/base/dbprops", null).body);
            // One entry means the incomplete post added nothing.
            assertEquals(1, listed.length());
            assertEquals("timeout", listed.getJSONObject(0).getString("name"));
            assertEquals("30", listed.getJSONObject(0).getString("value"));
            assertEquals(0, listed.getJSONObject(0).getInt("countryId")); // a country that is no number counts as 0
        } finally {
            server.stop();
        }
    }
}

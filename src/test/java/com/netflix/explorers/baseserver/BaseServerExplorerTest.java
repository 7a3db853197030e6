/*
 * Checks the base-server admin explorer in two ways. By reflection, each annotated class in the
 * admin pages package must instantiate and report a page id that no other page uses. Over HTTP, a
 * local server with Jersey scanning three resource packages serves the database-property pages,
 * which render HTML or act silently depending on the Accept header, and the hystrix page, which
 * reports that no dashboard is valid.
 */
package com.netflix.explorers.baseserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netflix.explorers.baseserver.admin.BaseServerAdminPage;
import com.netflix.explorers.baseserver.admin.BaseServerPageInfo;
import com.netflix.server.base.LocalServer;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;
import org.reflections.Reflections;

public class BaseServerExplorerTest {

    @Test
    public void adminPagesAreDistinct() throws Exception {
        Set<String> ids = new HashSet<String>();
        // Reflections scans the pages package for classes carrying BaseServerAdminPage. Pages in
        // any other package are not counted.
        Set<Class<?>> pages = new Reflections("com.netflix.explorers.baseserver.admin.pages").getTypesAnnotatedWith(BaseServerAdminPage.class);
        for (Class<?> page : pages) {
            // newInstance needs a public no-argument constructor, and the cast fails for an
            // annotated class that is not a BaseServerPageInfo.
            BaseServerPageInfo info = (BaseServerPageInfo) page.newInstance();
            // Set.add returns false for an id already seen, so a duplicate fails with that id as
            // the message.
            assertTrue(info.getPageId(), ids.add(info.getPageId()));
        }
        // Exactly fifteen distinct pages are expected, so adding or removing a page means changing
        // this count.
        assertEquals(15, ids.size());
    }

    @Test
    public void adminResourcesRenderTheirViews() throws Exception {
        LocalServer server = new LocalServer();
        ServletHolder jersey = new ServletHolder(new ServletContainer());
        jersey.setInitParameter("com.sun.jersey.config.property.packages",
                                "com.netflix.explorers;com.netflix.explorers.baseserver.resources;com.netflix.status.resources");
        server.context.addServlet(jersey, "/*");
        server.start();
        try {
            // Accepting any type yields the HTML view, filled with the id from the query string.
            LocalServer.Reply index = server.call("GET", "/baseserver/dbprops?id=i-123", null, "Accept", "*/*");
            assertEquals("text/html", index.connection.getContentType());
            assertTrue(index.body, index.body.contains("Database properties of i-123"));
            // The pages' requests: a browser's form posts accept HTML first, the pages' scripts JSON.
            String html = "text/html,*/*;q=0.8", form = "application/x-www-form-urlencoded";
            assertTrue(server.call("POST", "/baseserver/dbprops", "", "Accept", html, "Content-Type", form).body.contains("<h1>New database property"));
            // With a JSON Accept header, the form fields create property timeout=30. The JSON
            // listing below confirms it.
            server.call("POST", "/baseserver/dbprops", "property-name=timeout&property-value=30", "Accept", "application/json", "Content-Type", form);
            assertTrue(server.call("GET", "/v1/platform/base/dbprops", null).body.contains("\"name\":\"timeout\",\"value\":\"30\""));
            // Posting to a property's own path with an HTML Accept header renders a complete edit
            // page for that property and instance.
            LocalServer.Reply edit = server.call("POST", "/baseserver/dbprops/timeout?id=i-1", "name=timeout", "Accept", html, "Content-Type", form);
            assertTrue(edit.body, edit.body.contains("Database property timeout of i-1") && edit.body.contains("</html>"));
            server.call("DELETE", "/baseserver/dbprops/timeout?id=i-1", null, "Accept", "application/json");
            // An empty array after the delete also requires that no other database property
            // existed.
            assertEquals("[]", server.call("GET", "/v1/platform/base/dbprops", null).body);

            // No metrics stream answers on this machine, so no dashboard is offered.
            LocalServer.Reply hystrix = server.call("GET", "/platform/hystrix", null);
            assertEquals(200, hystrix.status);
            assertTrue(hystrix.body, hystrix.body.contains("\"valid\":false"));
        } finally {
            // The server is created per test, so it is stopped here even when an assertion fails.
            server.stop();
        }
    }
}

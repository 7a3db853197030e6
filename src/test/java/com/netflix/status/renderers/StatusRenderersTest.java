/*
 * Starts one LocalServer for the whole class, with a servlet that looks up a registered status
 * renderer by name. JSON goes through the static BasePageRenderer.renderJson, and HTML goes to the
 * renderer itself. Properties, environment and diagnostic renderers are registered, plus an
 * anonymous one named "broken" whose JSON output throws. The tests check property lookup with
 * details, regex filtering with paging, masking, and that failing or empty renderers still answer
 * with JSON.
 */
package com.netflix.status.renderers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.netflix.config.NetflixConfiguration;
import com.netflix.server.base.LocalServer;
import com.netflix.server.base.renderers.BasePageRenderer;
import com.netflix.server.base.renderers.DiagnosticDataStatusRenderer;
import com.netflix.server.base.status.StatusRegistry;
import com.netflix.status.resources.MaskedResourceHelper;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jettison.json.JSONObject;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The renderers the status page registers, driven with real requests: /json/<name> renders JSON,
 * /html/<name> HTML.
 */
public class StatusRenderersTest {

    /**
     * Splitting a path like "/json/props" gives "", "json", "props", so the type is at index 1 and
     * the renderer name at index 2. Any type other than "json" renders HTML.
     */
    public static class RendererServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String[] parts = req.getPathInfo().split("/");
            PrintWriter out = resp.getWriter();
            if ("json".equals(parts[1])) {
                // The static renderJson turns an exception from the renderer into an object with
                // an error field, as the second test shows.
                BasePageRenderer.renderJson(StatusRegistry.getInstance().getStatusRenderer(parts[2]), req, out);
            } else {
                StatusRegistry.getInstance().getStatusRenderer(parts[2]).renderHtml(req, out);
            }
        }
    }

    /**
     * The server is shared by every test and stopped once after the class.
     */
    private static LocalServer server;

    /**
     * StatusRegistry is a singleton, so these registrations last for the whole JVM. They are made
     * before the server takes any request.
     */
    @BeforeClass
    public static void start() throws Exception {
        StatusRegistry.getInstance().registerStatusRenderer(new PropertiesStatusRenderer());
        StatusRegistry.getInstance().registerStatusRenderer(new EnvironmentStatusRenderer());
        StatusRegistry.getInstance().registerStatusRenderer(new DiagnosticDataStatusRenderer());
        // The HTML side writes nothing and the JSON side throws, so a failure inside a renderer
        // can be tested.
        StatusRegistry.getInstance().registerStatusRenderer(new BasePageRenderer("broken", "Broken") {
            @Override
            public void renderHtml(HttpServletRequest request, PrintWriter out) {
            }

            @Override
            public void renderJson(HttpServletRequest request, PrintWriter out) {
                throw new IllegalStateException("no data");
            }
        });
        server = new LocalServer();
        server.context.addServlet(new ServletHolder(new RendererServlet()), "/*");
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void propertiesAreFilteredPagedAndMasked() throws Exception {
        NetflixConfiguration config = NetflixConfiguration.getInstance();
        config.setProperty("status.test.a", "1");
        config.setProperty("status.test.b", "2");
        config.setProperty("status.test.secret", "hunter2");
        // The runtime override makes status.test.a read 3, while its set value of 1 is still
        // recorded.
        config.setRuntimeOverrideProperty("status.test.a", "3");
        config.setProperty(MaskedResourceHelper.MASKED_PROPERTIES_PROP, "status.test.secret");

        // With details, the property shows its current value and both of its settings as two
        // sources.
        JSONObject one = new JSONObject(server.call("GET", "/json/props?property=status.test.a&details", null).body);
        assertEquals("3", one.getJSONObject("status.test.a").getString("value"));
        assertEquals(2, one.getJSONObject("status.test.a").getJSONArray("sources").length());

        // The regex is ^status\.test\. URL-encoded. Three properties match, a, b and secret, and
        // with two per page, page 1 holds one entry, the secret. It is masked even in a filtered
        // list.
        JSONObject filtered = new JSONObject(server.call("GET", "/json/props?regex=%5Estatus%5C.test%5C.&count=2&page=1", null).body);
        assertEquals(1, filtered.length());
        assertEquals("**** MASKED ****", filtered.getString("status.test.secret"));

        // Asking for details does not get around the mask.
        JSONObject secret = new JSONObject(server.call("GET", "/json/props?property=status.test.secret&details", null).body);
        assertEquals("**** MASKED ****", secret.getString("status.test.secret"));

        String html = server.call("GET", "/html/props", null).body;
        // The HTML page lists the other properties but never prints the secret's value.
        assertTrue(html.contains("status.test.b") && !html.contains("hunter2"));
    }

    @Test
    public void failingAndEmptyRenderersStillAnswerJson() throws Exception {
        // The error field holds the exception's toString, class name and message.
        assertEquals("java.lang.IllegalStateException: no data",
                     new JSONObject(server.call("GET", "/json/broken", null).body).getString("error"));
        // The diagnostic renderer has no data here and answers with an empty object rather than
        // nothing.
        assertEquals("{}", server.call("GET", "/json/diagnostic", null).body);
        assertFalse(server.call("GET", "/json/env", null).body.isEmpty());
    }
}

/*
 * Runs the request filter in front of a servlet that reports the per-request state the filter set
 * up. A second servlet reports the top-level request cookie seen on its thread. The tests cover
 * request ids, wrapping, callbacks and response headers, and check that cookie state does not
 * carry over between requests on one thread. They also cover throttling and inbound response
 * simulation driven by configuration, and the refusal of inconsistent init parameters. Setup sets
 * an application id and registers one request callback before any request is made.
 */
package com.netflix.server.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.netflix.config.ConfigurationManager;
import com.netflix.config.NetflixConfiguration;
import com.netflix.geoclient.CurrentTopLevelRequestCookie;
import com.netflix.geoclient.TopLevelRequestCookie;
import com.netflix.monitoring.MonitorRegistry;
import com.netflix.server.base.simulation.SimulationAction;
import com.netflix.server.base.throttle.Throttler;
import com.netflix.server.context.CurrentRequest;
import com.netflix.server.context.CurrentRequestContext;
import com.netflix.server.context.CurrentRequestInfo;
import com.netflix.server.context.CurrentResponse;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.DispatcherType;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class NFFilterTest {

    /** Reports what the filter set up for the request. */
    public static class StateServlet extends HttpServlet {
        /**
         * Writes seven fields joined by '|': the request id, whether the request is wrapped,
         * whether the current request and response holders point at this request and response, and
         * whether request info exists. The last two fields are the body read twice, once from the
         * request and once from the current request holder.
         */
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String body = IOUtils.toString(req.getInputStream(), "UTF-8");
            String again = IOUtils.toString(CurrentRequest.get().getInputStream(), "UTF-8");
            resp.getWriter().print(CurrentRequestContext.get().getRequestId() + "|" + (req instanceof RequestWrapper)
                                   + "|" + (CurrentRequest.get() == req)
                                   + "|" + (CurrentResponse.get() == resp) + "|" + (CurrentRequestInfo.get() != null)
                                   + "|" + body + "|" + again);
        }
    }

    /**
     * Counts beforeRequest and afterRequest calls together, so one request adds two.
     */
    static final AtomicInteger CALLBACKS = new AtomicInteger();
    private static LocalServer server;

    @BeforeClass
    public static void start() throws Exception {
        // Set only when absent, so an id already set in this JVM is kept.
        if (null == NetflixConfiguration.getAppId()) {
            NetflixConfiguration.setAppId("nffiltertest"); // the inbound simulation names its properties after the app
        }
        // Registered once for the class, after which every request through the filter runs both
        // hooks.
        new RequestCallback() {
            @Override
            public void beforeRequest() {
                CALLBACKS.incrementAndGet();
            }

            @Override
            public void afterRequest() {
                CALLBACKS.incrementAndGet();
            }
        }.register();
        server = new LocalServer();
        FilterHolder filter = new FilterHolder(new NFFilter());
        // Requests without an id header are accepted, so the tests that send none still reach the
        // servlets.
        filter.setInitParameter("requestId.require", "no");
        server.context.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
        server.context.addServlet(new ServletHolder(new StateServlet()), "/*");
        server.context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                TopLevelRequestCookie tlr = CurrentTopLevelRequestCookie.get();
                resp.getWriter().print(Thread.currentThread().getName() + "|" + (tlr == null ? null : tlr.getCountry().getId()));
            }
        }), "/tlr");
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        // The throttler and the simulation register themselves as application monitors; take them
        // out again so that tests counting registered monitors in the same JVM start clean.
        MonitorRegistry.getInstance().unRegisterObject(Throttler.getInstance());
        // The field is static, so get(null) reads it without an instance.
        Field simulation = SimulationAction.class.getDeclaredField("singletonInstance");
        simulation.setAccessible(true);
        MonitorRegistry.getInstance().unRegisterObject(simulation.get(null));
    }

    @Test
    public void eachRequestGetsItsStateAndHeaders() throws Exception {
        CALLBACKS.set(0);
        LocalServer.Reply get = server.call("GET", "/x", null, "X-Netflix.request.uuid", "req-1");
        assertEquals(200, get.status);
        // A GET is not wrapped and has an empty body, and the id comes from the request id header.
        assertEquals("req-1|false|true|true|true||", get.body);
        // The filter adds the client instance header to the response.
        assertNotNull(get.connection.getHeaderField("X-Netflix.client.instance"));
        assertEquals(2, CALLBACKS.get());

        // A POST body is buffered, so the application and later readers both see it.
        assertEquals("req-2|true|true|true|true|a=1|a=1", server.call("POST", "/x", "a=1", "X-Netflix.request.uuid", "req-2",
                                                               "Content-Type", "text/plain").body);
    }

    @Test
    public void aRequestWithoutTheTopLevelCookieGetsNoneFromTheThreadsLastRequest() throws Exception {
        // Example: the cookie tlr=JP|1 yields the country JP, and the thread name is the reply up
        // to its last '|'.
        String reply = server.call("GET", "/tlr", null, "Cookie", "tlr=JP|1").body;
        String thread = reply.substring(0, reply.lastIndexOf('|'));
        assertTrue(reply, reply.endsWith("|JP"));
        // Repeats calls without the cookie, each of which must show none, until one lands on the
        // same worker thread, for up to 200 tries. That shows the cookie held by the thread does
        // not survive its request.
        for (int i = 0; i < 200 && !reply.equals(thread + "|null"); i++) {
            reply = server.call("GET", "/tlr", null).body;
            assertTrue(reply, reply.endsWith("|null"));
        }
        assertEquals(thread + "|null", reply);
    }

    @Test
    public void throttlingAndInboundSimulation() throws Exception {
        AbstractConfiguration config = ConfigurationManager.getConfigInstance();
        config.setProperty("netflix.server.base.throttling.enabled", "true");
        // With throttling on and a limit of zero concurrent requests, each request is refused with
        // 503.
        config.setProperty("netflix.server.base.max.concurrent.requests", "0");
        try {
            assertEquals(503, server.call("GET", "/x", null).status);
        } finally {
            config.setProperty("netflix.server.base.throttling.enabled", "false");
        }
        assertEquals(200, server.call("GET", "/x", null).status);

        // Strips ".enabled" from the enable property's name to get the prefix under which the
        // simulation rules live.
        String prefix = NFFilter.SIMULATION_ENABLED_PROP_NAME.substring(0, NFFilter.SIMULATION_ENABLED_PROP_NAME.length() - ".enabled".length());
        // Rule 0 answers 429 to URIs matching /sim/.*, for 100 percent of matching requests, while
        // other URIs pass through.
        config.setProperty(prefix + ".uri.response.code.0", "/sim/.*, 429");
        config.setProperty(prefix + ".uri.response.code.percent.0", "100");
        config.setProperty(NFFilter.SIMULATION_ENABLED_PROP_NAME, "true");
        try {
            assertEquals(429, server.call("GET", "/sim/a", null).status);
            assertEquals(200, server.call("GET", "/other", null).status);
        } finally {
            config.setProperty(NFFilter.SIMULATION_ENABLED_PROP_NAME, "false");
        }
    }

    @Test
    public void inconsistentInitParametersAreRefused() throws Exception {
        // Each pair is invalid on its own, and init must throw IllegalArgumentException for each
        // one.
        for (final String[] params : new String[][] {{"requestId.accept", "false"}, {"response.buffer", "maybe"}}) {
            // Answers only the one parameter under test and reports it as the only name, so no
            // other setting affects the check.
            FilterConfig config = new FilterConfig() {
                @Override
                public String getFilterName() {
                    return "nf";
                }

                @Override
                public ServletContext getServletContext() {
                    return null;
                }

                @Override
                public String getInitParameter(String name) {
                    return params[0].equals(name) ? params[1] : null;
                }

                @Override
                public Enumeration getInitParameterNames() {
                    return Collections.enumeration(Collections.singleton(params[0]));
                }
            };
            try {
                new NFFilter().init(config);
                fail(params[0]);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }
}

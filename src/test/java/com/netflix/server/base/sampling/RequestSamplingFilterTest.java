/*
 * Runs RequestSamplingFilter in front of a servlet that prints RequestSampler's POST-or-PUT flag.
 * A proxy logger registered through LogManager records every logEvent argument. With the sampling
 * percent unset, a GET is neither flagged nor logged. At 100 percent, the GET is logged once with
 * its method and path, and the POST is flagged but not logged. The previous logger and the
 * property are restored in finally.
 */
package com.netflix.server.base.sampling;

import static org.junit.Assert.assertEquals;

import com.netflix.config.ConfigurationManager;
import com.netflix.logging.INFLogger;
import com.netflix.logging.INFLoggingAdapter;
import com.netflix.logging.LogManager;
import com.netflix.niws.RequestSampleAnnotatable;
import com.netflix.niws.RequestSampler;
import com.netflix.server.base.LocalServer;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.DispatcherType;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

public class RequestSamplingFilterTest {

    public static class FlagServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.getWriter().print(RequestSampler.isPostOrPutRequestFlag().get());
        }
    }

    @Test
    public void getRequestsAreSampledAtTheSettingAndLogged() throws Exception {
        // Copy-on-write because the logger is called on server threads while the test thread reads
        // the list.
        final List<Object> events = new CopyOnWriteArrayList<Object>();
        INFLogger capturing = (INFLogger) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {INFLogger.class, INFLoggingAdapter.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Only logEvent is recorded, and its first argument is the sample. All
                        // other calls are absorbed.
                        if ("logEvent".equals(method.getName())) {
                            events.add(args[0]);
                        }
                        Class<?> type = method.getReturnType();
                        // A proxy returning null for a primitive return type would throw
                        // NullPointerException. A one-element array of that type yields its
                        // default instead (0 or false); void and object methods get null.
                        return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
                    }
                });
        INFLogger previous = LogManager.getLogManager();
        LogManager.registerLogger(capturing);

        LocalServer server = new LocalServer();
        server.context.addFilter(new FilterHolder(new RequestSamplingFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
        server.context.addServlet(new ServletHolder(new FlagServlet()), "/*");
        server.start();
        try {
            assertEquals("false", server.call("GET", "/a?x=1", null).body);
            // No sample was logged because the percent property is still unset.
            assertEquals(0, events.size()); // the default setting samples nothing

            ConfigurationManager.getConfigInstance().setProperty("platform.request.sampling.percent", "100");
            assertEquals("false", server.call("GET", "/a?x=1", null, "X-Test", "t").body);
            assertEquals("true", server.call("POST", "/a", "b", "Content-Type", "text/plain").body); // flagged, not sampled
            // One event for two calls: the GET sampled at 100 percent. The POST only sets the
            // flag.
            assertEquals(1, events.size());
            RequestSampleAnnotatable sample = (RequestSampleAnnotatable) events.get(0);
            assertEquals("GET", sample.getMethod());
            // The query "?x=1" is not part of the sampled path.
            assertEquals("/a", sample.getPath());
        } finally {
            ConfigurationManager.getConfigInstance().clearProperty("platform.request.sampling.percent");
            server.stop();
            // A null previous logger is left unregistered rather than passed to registerLogger.
            if (null != previous) {
                LogManager.registerLogger(previous);
            }
        }
    }
}

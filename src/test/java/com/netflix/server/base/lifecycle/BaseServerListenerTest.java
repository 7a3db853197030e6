package com.netflix.server.base.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.inject.servlet.GuiceFilter;
import com.netflix.config.ConfigurationManager;
import com.netflix.server.base.LocalServer;
import com.netflix.server.base.lifecycle.testapp.TestAppListener;

import java.lang.reflect.Field;
import java.util.EnumSet;

import org.eclipse.jetty.server.DispatcherType;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.junit.Test;

public class BaseServerListenerTest {

    @Test
    public void dependencyInjectionStartServesTheApplication() throws Exception {
        ConfigurationManager.getConfigInstance().setProperty(NFServerBootstrap.BASE_PACKAGES_PROP,
                                                             TestAppListener.class.getPackage().getName());
        System.setProperty("nf.hystrix.initializeOnStartup", "false");
        LocalServer server = new LocalServer();
        server.context.addEventListener(new BaseServerListener());
        server.context.addFilter(new FilterHolder(new GuiceFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
        server.context.addServlet(DefaultServlet.class, "/");
        server.start();
        try {
            LocalServer.Reply reply = server.call("GET", "/hello", null);
            assertEquals(200, reply.status);
            // The app name from the listener, the greeting from lifecycle-test.properties.
            assertEquals("hello from lifecycletest hi", reply.body);
        } finally {
            server.stop();
            ConfigurationManager.getConfigInstance().clearProperty(NFServerBootstrap.BASE_PACKAGES_PROP);
        }
        Field destroyed = Class.forName("com.netflix.server.base.lifecycle.testapp.Greeter").getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue((Boolean) destroyed.get(null));
    }
}

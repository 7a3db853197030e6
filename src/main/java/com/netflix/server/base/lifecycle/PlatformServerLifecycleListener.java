package com.netflix.server.base.lifecycle;

import com.google.inject.servlet.ServletModule;
import com.netflix.governator.annotations.AutoBindSingleton;
import com.netflix.server.base.BaseHealthCheckServlet;
import com.netflix.server.base.BaseStatusPage;
import com.netflix.server.base.NFFilter;
import com.sun.jersey.guice.spi.container.servlet.GuiceContainer;

/**
 * The dependency-injection start, found by BaseServerListener's classpath scan: it serves the
 * filter, pages and resources that web.xml registers in the library start.
 */
@AutoBindSingleton
public class PlatformServerLifecycleListener extends BaseServerLifecycleListener {

    @Override
    protected ServletModule getServletModule() {
        return new ServletModule() {
            @Override
            protected void configureServlets() {
                filter("/*").through(NFFilter.class);
                serve("/status").with(BaseStatusPage.class);
                serve("/healthcheck").with(BaseHealthCheckServlet.class);
                serve("/*").with(GuiceContainer.class, createStandardServeParams());
            }
        };
    }
}

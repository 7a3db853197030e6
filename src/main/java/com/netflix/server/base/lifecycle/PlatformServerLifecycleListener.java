package com.netflix.server.base.lifecycle;

import com.google.inject.servlet.ServletModule;
import com.netflix.governator.annotations.AutoBindSingleton;
import com.netflix.library.NFLibraryException;
import com.netflix.library.NFLibraryManager;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.platform.core.PlatformManager;
import com.netflix.server.base.BaseHealthCheckServlet;
import com.netflix.server.base.BaseStatusPage;
import com.netflix.server.base.DiagnosticDataRequestCallback;
import com.netflix.server.base.NFFilter;
import com.sun.jersey.guice.spi.container.servlet.GuiceContainer;

import javax.servlet.ServletContextEvent;

/**
 * The dependency-injection start, found by BaseServerListener's classpath scan: it serves the
 * filter, pages and resources that web.xml registers in the library start, and starts and shuts down
 * the platform library and registers the diagnostic data callback as PlatformServer does there.
 */
@AutoBindSingleton
public class PlatformServerLifecycleListener extends BaseServerLifecycleListener {
    private static final ILog LOG = LogManager.getLogger(PlatformServerLifecycleListener.class);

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

    @Override
    protected void initialize(ServletContextEvent servletContextEvent) throws Exception {
        NFLibraryManager.initLibrary(PlatformManager.class);
        new DiagnosticDataRequestCallback().register();
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        super.contextDestroyed(sce);
        try {
            NFLibraryManager.shutdownLibrary(PlatformManager.class);
        } catch (NFLibraryException e) {
            LOG.error("Platform shut down failed", e);
        }
    }
}

/*
 * Servlet listener that boots the server. When the class loads, it points Archaius at
 * NetflixConfiguration. When the context starts, it disables Karyon's own Archaius setup,
 * registers the Hystrix phase interceptor, builds the bootstrap and KaryonServer, and finds the
 * single BaseServerLifecycleListener subclass in the classpath scan. It then instantiates that
 * subclass and hands it the server, the bootstrap and the start event. Shutdown is forwarded to
 * the same instance.
 */
package com.netflix.server.base.lifecycle;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.netflix.governator.lifecycle.ClasspathScanner;
import com.netflix.karyon.server.KaryonServer;
import com.netflix.karyon.server.PhaseInterceptorRegistry;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.server.base.HystirixInitializer;

import java.util.List;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class BaseServerListener implements ServletContextListener {
    private final ILog log = LogManager.getLogger(getClass());

    /**
     * volatile because shutdown may run on another thread. It stays null if startup failed before
     * instantiation, which is why contextDestroyed checks it.
     */
    private volatile BaseServerLifecycleListener listener;

    static {
        // Runs once when the class loads, so these properties are set before any listener method
        // runs.
        setArchaiusSystemProperties();
    }

    @Override
    public void contextInitialized(final ServletContextEvent event) {
        // Disable Karyon's Archaius Init.
    	System.setProperty("com.netflix.karyon.archaius.disable", "true");
    	
        PhaseInterceptorRegistry.register(new HystirixInitializer());

        NFServerBootstrap bootstrap = newBootstrap(event);
        final KaryonServer karyonServer = new KaryonServer(bootstrap);
        ClasspathScanner scanner = bootstrap.getScanner();
        Class<?> listenerClass = getBaseServerLifecycleListener(scanner);
        // newInstance needs an accessible no-arg constructor on the subclass. The catch below also
        // covers failures in the listener's own contextInitialized and rethrows them unchecked.
        try {
            listener = (BaseServerLifecycleListener) listenerClass.newInstance();
            bootstrap.setBaseServerLifecycleListener(listener);
            listener.setKaryonServer(karyonServer);
            listener.setNFServerBootstrap(bootstrap);
            listener.contextInitialized(event);
        } catch (Throwable e) {
            log.error("Could not instantiate BaseServerLifecycleListener class: " + listenerClass, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        if (listener != null) {
            listener.contextDestroyed(event);
        }
    }

    /**
     * Override point for supplying a different bootstrap.
     */
    protected NFServerBootstrap newBootstrap(ServletContextEvent sce) {
        return new NFServerBootstrap(sce);
    }
        
    /**
     * Sets archaius system properties.
     */
    public static void setArchaiusSystemProperties() {
        System.setProperty("archaius.default.configuration.factory",
                "com.netflix.config.NetflixConfiguration");
        System.setProperty("archaius.default.deploymentContext.factory",
                "com.netflix.config.NetflixConfiguration");

    }

    protected Class<?> getBaseServerLifecycleListener(ClasspathScanner scanner) {
        List<Class<?>> foundClasses = Lists.newArrayList();
        for (Class<?> clazz : scanner.getClasses()) {
            if (BaseServerLifecycleListener.class.isAssignableFrom(clazz)) {
                foundClasses.add(clazz);
            }
        }
        // No match, or more than one match, fails with IllegalStateException; with two matches,
        // the message lists both class names.
        Preconditions.checkState(foundClasses.size() > 0, "No auto bind classes found implementing BaseServerLifecycleListener");
        Preconditions.checkState(foundClasses.size() == 1, "Multiple auto bind classes found implementing BaseServerLifecycleListener: " +
                        Joiner.on(", ").join(foundClasses));
        return foundClasses.get(0);
    }
}

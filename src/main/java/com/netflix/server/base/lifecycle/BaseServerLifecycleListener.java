/*
 * Abstract Guice servlet context listener that applications extend to supply their servlet module,
 * extra modules, health check handler and startup hook to a Karyon server. BaseServerListener must
 * call setKaryonServer and setNFServerBootstrap before contextInitialized. contextInitialized then
 * gets the injector from server.initialize(), lets the Guice listener install the servlet wiring,
 * runs the subclass initialize hook and finally starts the server. createInjector assembles the
 * modules on a governator builder and keeps the InjectorCreator, so that contextDestroyed can
 * close it after closing the server. The protected methods are the override points, and their
 * defaults add nothing.
 */
package com.netflix.server.base.lifecycle;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.servlet.GuiceServletContextListener;
import com.google.inject.servlet.ServletModule;
import com.netflix.config.ConfigurationManager;
import com.netflix.governator.guice.BootstrapBinder;
import com.netflix.governator.guice.LifecycleInjectorBuilder;
import com.netflix.karyon.server.HealthCheckModule;
import com.netflix.karyon.server.KaryonServer;
import com.netflix.karyon.spi.HealthCheckHandler;
import com.netflix.lifecycle.NFLifecycleInjector;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

public abstract class BaseServerLifecycleListener extends GuiceServletContextListener {
    private final ILog log = LogManager.getLogger(getClass());

    /**
     * Passed on to InjectorCreator; the constructors that take no config name use "application".
     */
    private final String configName;

    private final String appName;
    private final String appVersion;
    
    private static final String DEFAULT_CONFIG_NAME = "application";
    /**
     * Set by BaseServerListener before contextInitialized runs; both contextInitialized and
     * contextDestroyed dereference it.
     */
    private KaryonServer server;
    private NFServerBootstrap bootstrap;
    private Injector injector;
    private ServletContextEvent servletContextEvent;
    /**
     * Set only by createInjector; contextDestroyed closes it if it is present.
     */
    private InjectorCreator injectorCreator;

    public BaseServerLifecycleListener(String configName) {
        this(configName, null, null);
    }

    public BaseServerLifecycleListener(String configName, String appName, String appVersion) {
        this.configName = configName;
        this.appName = appName;
        this.appVersion = appVersion;
    }
    
    public BaseServerLifecycleListener() {
        this(DEFAULT_CONFIG_NAME, null, null);
    }
  
    public BaseServerLifecycleListener(String appName, String appVersion) {
        this(DEFAULT_CONFIG_NAME, appName, appVersion);
    }
    
    void setKaryonServer(KaryonServer server) {
        this.server = server;
    }
    
    void setNFServerBootstrap(NFServerBootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }

    /**
     * Implements GuiceServletContextListener's hook, which the superclass calls from
     * contextInitialized. It throws IllegalStateException if reached before server.initialize()
     * has returned.
     */
    protected Injector getInjector() {
        Preconditions.checkState(injector != null, "initialization hasn't happened yet and injector is null");
        return injector;
    }

    protected abstract ServletModule getServletModule();

    /**
     * Runs after the Guice servlet wiring and before server.start(); any exception it throws stops
     * startup.
     */
    protected void initialize(ServletContextEvent servletContextEvent) throws Exception {}

    protected LifecycleInjectorBuilder initBuilder(LifecycleInjectorBuilder builder) {
        return builder;
    }

    protected void configureBootstrapBinder(BootstrapBinder bootstrapBinder) {
        // do nothing by default; subclasses can override
    }

    /**
     * Builds the Jersey package-scan parameter as a comma-joined list. It uses the bootstrap's
     * packages when a bootstrap was set and the standard packages otherwise, so ["a.b", "c.d"]
     * becomes "a.b,c.d".
     */
    protected Map<String, String> createStandardServeParams() {
        Map<String, String> params = Maps.newHashMap();

        params.put("com.sun.jersey.config.property.packages",
                       Joiner.on(",").join(
                               (null != bootstrap) ? bootstrap.getBasePackages() : Arrays.asList(NFLifecycleInjector.getStandardPackages())));
        return params;
    }

    @Nullable
    protected ServletContext getServletContext() {
        return (null == servletContextEvent) ? null : servletContextEvent.getServletContext();
    }

    /**
     * @return Class which implements {@link HealthCheckHandler} interface which will be used to get the health check status of
     * the instance. This should be overriden to provide an application specific implementation for the health check.
     */
    protected Class<? extends HealthCheckHandler> getHealthCheckHandler() {
        // When this system property is set, it names the handler class. A missing class, or one
        // that does not implement HealthCheckHandler, is logged and then treated as if the
        // property were unset.
        String handlerClassName = System.getProperty("com.netflix.karyon.health.check.handler.classname");
        if (null != handlerClassName) {
            try {
                return Class.forName(handlerClassName).asSubclass(HealthCheckHandler.class);
            } catch (ClassNotFoundException e) {
                log.error(String.format("Health check handler class %s specified as a system property %s does not exist.",
                        handlerClassName, "com.netflix.karyon.health.check.handler.classname"), e);
            } catch (ClassCastException e) {
                log.error(String.format("Health check handler class %s specified as a system property %s does not implement %s.",
                        handlerClassName, "com.netflix.karyon.health.check.handler.classname", HealthCheckHandler.class.getName()), e);
            }
        }
        // Reached only when no handler class was resolved. It turns off unifying the health check
        // with Eureka in the shared configuration and returns null, which createInjector passes to
        // NFHealthCheckModule.
        ConfigurationManager.getConfigInstance().setProperty("com.netflix.karyon.unify.health.check.with.eureka", false);
        return null;
    }

    protected Iterable<? extends Module> getAdditionalModules() {
        return Collections.<Module>emptyList();
    }

    protected Iterable<? extends Module> getAdditionalPlatformModules() {
        return Collections.<Module>emptyList();
    }
    
    String getConfigName() {
        return configName;
    }
    
    String getAppName() {
        return appName;
    }

    String getAppVersion() {
        return appVersion;
    }

    Injector createInjector(LifecycleInjectorBuilder builderToBeUsed) {

        Set<Class<?>> ignoreClasses = Sets.newHashSet();
        // Keeps the concrete listener subclass itself out of auto-binding.
        ignoreClasses.add(getClass()); // Ignores "this".
        builderToBeUsed
                .ignoringAutoBindClasses(ignoreClasses)
                .withAdditionalModules(getServletModule());

        builderToBeUsed.withAdditionalModules(getAdditionalModules());

        // The same health check module is added to the builder and also leads the platform module
        // list given to InjectorCreator.
        Class<? extends HealthCheckHandler> healthCheckHandlerClass = getHealthCheckHandler();
        HealthCheckModule healthCheckModule = new NFHealthCheckModule(healthCheckHandlerClass);
        builderToBeUsed.withAdditionalModules(healthCheckModule);

        // Runs after the servlet, additional and health check modules are on the builder, so an
        // override can inspect them or add to them. Its return value is ignored, so an override
        // must change the builder it is given.
        initBuilder(builderToBeUsed);

        List<Module> addnPlatformModules = new ArrayList<Module>();
        addnPlatformModules.add(healthCheckModule);
        // User platform modules are added after the health check module, in the order they are
        // returned.
        for (Module userDefndPlatModules : getAdditionalPlatformModules()) {
            addnPlatformModules.add(userDefndPlatModules);
        }

        // Kept in a field so contextDestroyed can close it.
        injectorCreator = new InjectorCreator(
                    builderToBeUsed, null,  servletContextEvent, getConfigName(),
                    getAppName(), getAppVersion(), addnPlatformModules);

        return injectorCreator.getInjector();
    }
    
    @Override
    public final void contextInitialized(ServletContextEvent servletContextEvent) {
        // Stored first so that getServletContext() works inside the hooks called below.
        this.servletContextEvent = servletContextEvent;
        try {
            // The injector must exist before super.contextInitialized, which asks getInjector()
            // for it. Exceptions from each startup step are rethrown unchecked so the container
            // sees the failure.
            injector = server.initialize();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        super.contextInitialized(servletContextEvent);
        try {
            initialize(servletContextEvent);
        } catch (Exception e) {
            log.error("Calling initialize()", e);
            throw new RuntimeException(e);
        }
        try {
            server.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        // An IOException from server.close() skips injectorCreator.close() and is only logged; the
        // Guice listener is still torn down afterwards.
        try {
            server.close();
            if (injectorCreator != null) {
                injectorCreator.close();
            }
        } catch (IOException e) {
            log.error("caught exception when closing KaryonServer", e);
        }
        super.contextDestroyed(sce);
    }
}

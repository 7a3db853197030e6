/*
 * Builds the application's injector in a fixed order: a plain Guice injector over the platform
 * modules loads the named properties first, then the app name and version are written into the
 * configuration, and only then does the lifecycle builder create the real injector and start its
 * lifecycle manager. The two configuration writes come after the load, so they override whatever
 * the file set. close shuts down the manager started here.
 */
package com.netflix.server.base.lifecycle;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.netflix.config.ConfigurationManager;
import com.netflix.governator.guice.BootstrapModule;
import com.netflix.governator.guice.LifecycleInjectorBuilder;
import com.netflix.governator.lifecycle.LifecycleManager;

import java.util.List;

import javax.servlet.ServletContextEvent;

/**
 * Creates the application's injector: loads the application properties (through the
 * {@link AppPropertiesLoader} the platform modules bind), sets the app name and version when
 * given, builds the injector with the platform modules and starts its lifecycle manager.
 */
public class InjectorCreator {

    private final Injector injector;
    private final LifecycleManager lifecycleManager;

    public InjectorCreator(LifecycleInjectorBuilder builder, BootstrapModule bootstrapModule, ServletContextEvent sce,
                           String configName, String appName, String appVersion, List<Module> platformModules) {
        try {
            // This injector exists only to get the loader and is then dropped; none of its
            // instances reach the returned injector.
            Guice.createInjector(platformModules).getInstance(AppPropertiesLoader.class).load(configName);
        } catch (Exception e) {
            // Wrapped unchecked, so a failed load ends construction before any lifecycle injector
            // is built or started.
            throw new RuntimeException("Could not load the application properties " + configName, e);
        }
        if (null != appName) {
            ConfigurationManager.getConfigInstance().setProperty("netflix.appinfo.name", appName);
        }
        if (null != appVersion) {
            ConfigurationManager.getConfigInstance().setProperty("netflix.appinfo.version", appVersion);
        }
        if (null != bootstrapModule) {
            builder.withBootstrapModule(bootstrapModule);
        }
        builder.withAdditionalModules(platformModules);
        injector = builder.createInjector();
        lifecycleManager = injector.getInstance(LifecycleManager.class);
        // Starting here means every instance of this class holds a started manager, which close
        // later shuts down.
        lifecycleManager.start();
    }

    public Injector getInjector() {
        return injector;
    }

    public void close() {
        lifecycleManager.close();
    }
}

/*
 * Supplies the server bootstrap with an injector. Base packages read from the configuration give a
 * classpath scanner for AutoBindSingleton classes, built once on first use. createInjector passes
 * a lifecycle builder that uses that scanner to the listener, which setBaseServerLifecycleListener
 * must set beforehand, else createInjector throws IllegalStateException.
 */
package com.netflix.server.base.lifecycle;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.inject.Injector;
import com.netflix.config.ConfigurationManager;
import com.netflix.governator.annotations.AutoBindSingleton;
import com.netflix.governator.guice.LifecycleInjectorBuilder;
import com.netflix.governator.lifecycle.ClasspathScanner;
import com.netflix.karyon.server.ServerBootstrap;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletContextEvent;

/**
 * Bootstrap of the dependency-injection start: scans the base packages (the property
 * {@value #BASE_PACKAGES_PROP}, comma separated) for {@link AutoBindSingleton} classes, and has
 * the application's {@link BaseServerLifecycleListener} create the injector.
 */
public class NFServerBootstrap extends ServerBootstrap {

    public static final String BASE_PACKAGES_PROP = "netflix.server.base.packages";
    public static final String DEFAULT_BASE_PACKAGES = "com.netflix";

    private final ServletContextEvent servletContextEvent;
    /**
     * Volatile so a value set on one thread is seen by another.
     */
    private volatile ClasspathScanner scanner;
    private volatile BaseServerLifecycleListener listener;

    public NFServerBootstrap(ServletContextEvent servletContextEvent) {
        this.servletContextEvent = servletContextEvent;
    }

    public List<String> getBasePackages() {
        // Read on each call, but the scanner keeps the packages it was built with.
        String packages = ConfigurationManager.getConfigInstance().getString(BASE_PACKAGES_PROP, DEFAULT_BASE_PACKAGES);
        // Example: " com.a, ,org.b " yields [com.a, org.b]; pieces are trimmed and empty ones
        // dropped.
        return Lists.newArrayList(Splitter.on(',').trimResults().omitEmptyStrings().split(packages));
    }

    /**
     * Synchronized so concurrent first calls build a single scanner; later changes to the packages
     * property no longer affect it.
     */
    public synchronized ClasspathScanner getScanner() {
        if (null == scanner) {
            scanner = new ClasspathScanner(getBasePackages(),
                                           Collections.<Class<? extends Annotation>>singletonList(AutoBindSingleton.class));
        }
        return scanner;
    }

    void setBaseServerLifecycleListener(BaseServerLifecycleListener listener) {
        this.listener = listener;
    }

    @Override
    protected Injector createInjector() {
        if (null == listener) {
            throw new IllegalStateException("No BaseServerLifecycleListener set on the bootstrap.");
        }
        // Each call makes a fresh builder but reuses the same scanner.
        return listener.createInjector(new LifecycleInjectorBuilder().usingClasspathScanner(getScanner()));
    }
}

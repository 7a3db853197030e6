/*
 * Lazily creates two process-wide singletons, each by reflectively calling a static no-argument
 * getInstance() on a class chosen by system property. Both use double-checked locking on volatile
 * fields. Once a factory call succeeds, it is not run again, and later calls return the cached
 * object without locking.
 */
package com.netflix.config;

import java.lang.reflect.Method;

import org.apache.commons.configuration.AbstractConfiguration;

/**
 * Hands out the configuration that dynamic properties read, and the deployment context.
 * Each is the static getInstance() of the class named by a system property
 * ({@value #CONFIGURATION_FACTORY} and {@value #DEPLOYMENT_CONTEXT_FACTORY}), by default
 * {@link NetflixConfiguration}.
 */
public class ConfigurationManager {
    static final String CONFIGURATION_FACTORY = "archaius.default.configuration.factory";
    static final String DEPLOYMENT_CONTEXT_FACTORY = "archaius.default.deploymentContext.factory";

    private static volatile AbstractConfiguration instance;
    private static volatile DeploymentContext context;

    public static AbstractConfiguration getConfigInstance() {
        if (instance == null) {
            synchronized (ConfigurationManager.class) {
                if (instance == null) {
                    instance = fromFactory(CONFIGURATION_FACTORY, AbstractConfiguration.class);
                }
            }
        }
        return instance;
    }

    public static DeploymentContext getDeploymentContext() {
        if (context == null) {
            synchronized (ConfigurationManager.class) {
                if (context == null) {
                    context = fromFactory(DEPLOYMENT_CONTEXT_FACTORY, DeploymentContext.class);
                }
            }
        }
        return context;
    }

    private static <T> T fromFactory(String factoryProperty, Class<T> type) {
        // The system property is read only until the first successful call; changing it afterwards
        // has no effect.
        String className = System.getProperty(factoryProperty, NetflixConfiguration.class.getName());
        try {
            Method getInstance = Class.forName(className).getMethod("getInstance");
            // A getInstance result of the wrong type fails the cast and surfaces as the
            // IllegalStateException below, as a missing class or method does.
            return type.cast(getInstance.invoke(null));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot get the " + type.getSimpleName() + " from " + className + ".getInstance()", e);
        }
    }
}

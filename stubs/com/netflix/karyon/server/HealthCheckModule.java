/*
 * Stand-in for the outside application container's HealthCheckModule: binds the application's
 * health check handler, when it names one.
 */
package com.netflix.karyon.server;

import com.google.inject.AbstractModule;
import com.netflix.karyon.spi.HealthCheckHandler;

public class HealthCheckModule extends AbstractModule {

    private final Class<? extends HealthCheckHandler> handlerClass;

    public HealthCheckModule(Class<? extends HealthCheckHandler> handlerClass) {
        this.handlerClass = handlerClass;
    }

    @Override
    protected void configure() {
        if (null != handlerClass) {
            bind(HealthCheckHandler.class).to(handlerClass);
        }
    }
}

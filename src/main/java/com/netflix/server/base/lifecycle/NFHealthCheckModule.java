package com.netflix.server.base.lifecycle;

import com.netflix.karyon.server.HealthCheckModule;
import com.netflix.karyon.spi.HealthCheckHandler;

/**
 * The health check module of the base server: binds the application's handler, if it names one.
 */
public class NFHealthCheckModule extends HealthCheckModule {

    public NFHealthCheckModule(Class<? extends HealthCheckHandler> handlerClass) {
        super(handlerClass);
    }
}

/*
 * Stand-in for the outside application container's KaryonServer: runs the start phase
 * interceptors, has the bootstrap create the injector, and takes the started instance into traffic.
 */
package com.netflix.karyon.server;

import com.google.inject.Injector;
import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.appinfo.InstanceInfo;

import java.io.Closeable;
import java.io.IOException;

public class KaryonServer implements Closeable {

    private final ServerBootstrap bootstrap;
    private volatile Injector injector;
    private volatile boolean started;

    public KaryonServer(ServerBootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }

    public Injector initialize() throws Exception {
        PhaseInterceptorRegistry.notifyInterceptors(InitializationPhaseInterceptor.Phase.OnCreate);
        injector = bootstrap.createInjector();
        return injector;
    }

    public void start() throws Exception {
        if (null == injector) {
            throw new IllegalStateException("Server not initialized.");
        }
        started = true;
        ApplicationInfoManager.getInstance().setInstanceStatus(InstanceInfo.InstanceStatus.UP);
    }

    @Override
    public void close() throws IOException {
        started = false;
    }
}

/*
 * Names the service at one end of a span, with an optional asg name that is null when the
 * one-argument constructor is used.
 */
package com.netflix.tracing.spi;

import javax.annotation.Nullable;

public class Endpoint {

    private final String serviceName;
    @Nullable
    private final String asgName;

    public static final String UNKNOWN_SERVICE_NAME = "unknown";

    public Endpoint(String serviceName) {
        this.serviceName = serviceName;
        asgName = null;
    }

    public Endpoint(String serviceName, String asgName) {
        this.serviceName = serviceName;
        this.asgName = asgName;
    }

    public String getServiceName() {
        return serviceName;
    }

    @Nullable
    public String getAsgName() {
        return asgName;
    }
}

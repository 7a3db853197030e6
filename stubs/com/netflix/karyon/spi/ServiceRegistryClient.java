/*
 * Stand-in for the outside application container's ServiceRegistryClient: the object that
 * registers the application with the service registry and passes its status on.
 */
package com.netflix.karyon.spi;

public interface ServiceRegistryClient {

    enum ServiceStatus { UP, DOWN }

    void updateStatus(ServiceStatus serviceStatus);
}

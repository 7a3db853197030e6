/*
 * Stand-in for the outside application container's ServiceRegistryClient: marks the object that
 * registers the application with the service registry.
 */
package com.netflix.karyon.spi;

public interface ServiceRegistryClient {
}

/*
 * Stand-in for the outside application container's HealthCheckHandler: the application's own
 * health, as an HTTP status code.
 */
package com.netflix.karyon.spi;

public interface HealthCheckHandler {

    int getStatus();
}

/*
 * Stand-in for the outside application container's ServerBootstrap: how a server gets its
 * injector.
 */
package com.netflix.karyon.server;

import com.google.inject.Injector;

public abstract class ServerBootstrap {

    protected abstract Injector createInjector();
}

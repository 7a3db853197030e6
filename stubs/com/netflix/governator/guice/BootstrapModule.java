/*
 * Stand-in for the outside dependency-injection library's BootstrapModule.
 */
package com.netflix.governator.guice;

public interface BootstrapModule {

    void configure(BootstrapBinder binder);
}

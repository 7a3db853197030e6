/*
 * Stand-in for the outside dependency-injection library's BootstrapBinder: the binder handed to
 * bootstrap modules, bindings made here go into the injector.
 */
package com.netflix.governator.guice;

import com.google.inject.Binder;
import com.google.inject.binder.AnnotatedBindingBuilder;

public class BootstrapBinder {

    private final Binder binder;

    public BootstrapBinder(Binder binder) {
        this.binder = binder;
    }

    public <T> AnnotatedBindingBuilder<T> bind(Class<T> type) {
        return binder.bind(type);
    }
}

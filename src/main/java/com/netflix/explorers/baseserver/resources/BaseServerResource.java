package com.netflix.explorers.baseserver.resources;

/**
 * Names the logger of the base server explorer's resources.
 */
public final class BaseServerResource {

    private BaseServerResource() {
    }
}

/*
 * Stand-in for the outside application container's InitializationPhaseInterceptor: code run at a
 * phase of the server's start.
 */
package com.netflix.karyon.server;

import java.util.EnumSet;

public interface InitializationPhaseInterceptor {

    enum Phase {
        /** Before the injector is created. */
        OnCreate
    }

    void onPhase(Phase phase);

    EnumSet<Phase> interestedIn();
}

/*
 * Stand-in for the outside application container's PhaseInterceptorRegistry.
 */
package com.netflix.karyon.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PhaseInterceptorRegistry {

    private static final List<InitializationPhaseInterceptor> INTERCEPTORS =
            new CopyOnWriteArrayList<InitializationPhaseInterceptor>();

    public static void register(InitializationPhaseInterceptor interceptor) {
        INTERCEPTORS.add(interceptor);
    }

    static void notifyInterceptors(InitializationPhaseInterceptor.Phase phase) {
        for (InitializationPhaseInterceptor interceptor : INTERCEPTORS) {
            if (interceptor.interestedIn().contains(phase)) {
                interceptor.onPhase(phase);
            }
        }
    }
}

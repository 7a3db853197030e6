/*
 * Global access point for pipeline settings through a swappable PipelinePropertiesFacade; callers
 * fetch it on every use through get, so tests can install a stub with setFacade and restore the
 * default with resetFacade.
 */
package com.netflix.geoclient.dao.pipeline;

import com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.atomic.AtomicReference;

public class PipelineProperties {

    private static final AtomicReference<PipelinePropertiesFacade>
            facade = new AtomicReference<PipelinePropertiesFacade>(new PipelinePropertiesFacadeImpl());

    @VisibleForTesting
    static void setFacade(PipelinePropertiesFacade newFacade) {
        facade.set(newFacade);
    }

    @VisibleForTesting
    static void resetFacade() {
        facade.set(new PipelinePropertiesFacadeImpl());
    }

    public static PipelinePropertiesFacade get() {
        return facade.get();
    }

    private PipelineProperties() {
    }
}

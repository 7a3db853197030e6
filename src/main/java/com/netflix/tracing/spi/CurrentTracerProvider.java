package com.netflix.tracing.spi;

import com.google.inject.ImplementedBy;

@ImplementedBy(CurrentTracerProviderImpl.class)
public interface CurrentTracerProvider {

    /**
     * The default implementation never returns null and falls back to a no-op tracer.
     */
    Tracer getCurrentTracer();

    void setCurrentTracer(Tracer tracer);

    /**
     * Cleans up any thread local storage on the current thread.
     */
    void cleanup();
}

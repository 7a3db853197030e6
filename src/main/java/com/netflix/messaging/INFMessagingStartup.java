package com.netflix.messaging;

/**
 * Startup and shutdown hooks. Both may throw any checked exception.
 */
public interface INFMessagingStartup {

    /**
     * Called at startup. Perform any initialization here.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    void initEnvironment() throws Exception;

    /**
     * Called on shutdown.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    void shutDown() throws Exception;
}

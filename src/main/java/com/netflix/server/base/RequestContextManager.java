package com.netflix.server.base;

import com.google.inject.ImplementedBy;

/**
 * Guice uses DefaultRequestContextManager when no other binding exists. NFFilter calls this once
 * per request, before checking the request id.
 */
@ImplementedBy(DefaultRequestContextManager.class)
public interface RequestContextManager {
    /**
     * Update the Request Context with relevant contexts for a request.
     * This might create a new RequestContext, as well as populate specific
     * parts of it, like geo-data for the client's origin, or request cookies
     * that need to be forwarded
     */
    void initRequestContext();
}

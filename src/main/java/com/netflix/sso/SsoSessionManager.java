package com.netflix.sso;

import java.util.Properties;

/**
 * Session manager interface.
 * 
 */
public interface SsoSessionManager {
    /**
     * Get or create a session for the current request.
     * 
     * @param context               The current request context
     * @return
     */
    SsoSession  getOrCreateSession(RequestContext context);

    /**
     * Set the session timeout. Authentication attempts after this time will not 
     * be successful.
     * 
     * @param ttl
     */
    void        setTtl(int ttl);
    
    int         getTtl();
    
    /**
     * Configured from a Properties set, as SsoAuthProvider.init is. shutdown is the matching
     * teardown.
     */
    void initialize(Properties props);
    
    void shutdown();
}

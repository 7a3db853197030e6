package com.netflix.sso;

import java.util.Properties;

/**
 * The filter calls these per request in a fixed order: auth response, then logout, then general
 * handling. It stops at the first that returns true. A NotAuthorizedException from any of them
 * becomes a 403.
 */
public interface SsoAuthProvider {
    /**
     * Init SSO provider properties
     */
    void init(Properties props);

    /**
     * Handle a SSO related request for the provided request context
     * 
     * @param context
     * @throws Exception 
     */
    boolean handleRequest(RequestContext context) throws Exception;

    /**
     * Handle an attempt to log into the system
     * 
     * @param context
     * @throws Exception
     */
    boolean handleLoginRequest(RequestContext context) throws Exception;

    /**
     * Handle a logout request
     * 
     * Return false if one can't be handled.
     * 
     * @param context
     * @throws Exception 
     */
    boolean handleLogoutRequest(RequestContext context) throws Exception;

    /**
     * If the response contains an SSO authentication claim then handle it.
     * 
     * Return true if this was an authentication response.
     */
    boolean handleAuthResponse(RequestContext context) throws Exception;

    /**
     * Inject the SecurityContext into the request context
     * 
     * @param context
     */
    void injectSecurityContext(RequestContext context);

    /**
     * Delete an SSO session with the SSO system
     * 
     * @param context
     */
    void removeSession(RequestContext context);
}

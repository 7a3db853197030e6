package com.netflix.sso;

/**
 * Server side representation of a user authentication.
 *
 */
public interface SsoSession {
    /**
     * Save an attribute in the session.
     * 
     * @param name     Attribute name
     * @param value    Attribute value
     */
    void   setAttribute(String name, String value);
    
    /**
     * Read an attribute from the session
     * 
     * @param name      Attribute name
     * @return          Attribute value
     */
    String getAttribute(String name);
    
    /**
     * Invalidate the session, removing it from the underlying session manager
     */
    void   invalidate();
}

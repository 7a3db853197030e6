/*
 * Checked exception for refused access; SsoAuthFilter answers it with HTTP 403 Forbidden.
 */
package com.netflix.sso.exception;

public class NotAuthorizedException extends Exception {
    private static final long serialVersionUID = 2932825541072025546L;

    public NotAuthorizedException(String message) {
        super(message);
    }
    
    public NotAuthorizedException(Exception e) {
        super(e);
    }
}

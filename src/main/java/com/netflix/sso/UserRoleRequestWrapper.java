/*
 * Wraps a servlet request so that role checks and the user principal come from an injected
 * SecurityContext. With a null context, both calls fall back to the wrapped request, and every
 * other request method passes through unchanged.
 */
package com.netflix.sso;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.ws.rs.core.SecurityContext;

/**
 * Class used to wrap a HttpServletRequest object with the injected SecurityContext
 * 
 *
 */
public class UserRoleRequestWrapper extends HttpServletRequestWrapper {
    /**
     * Kept alongside the superclass copy so the null-context fallbacks can call it directly.
     */
    private final HttpServletRequest request;
    private final SecurityContext context;

    public UserRoleRequestWrapper(SecurityContext context, HttpServletRequest request) {
        super(request);
        this.context = context;
        this.request = request;
    }

    @Override 
    public boolean isUserInRole(String role) { 
        if (context == null)
            return request.isUserInRole(role);
        return context.isUserInRole(role); 
    } 
 
    @Override 
    public Principal getUserPrincipal() { 
        if (context == null)
            return request.getUserPrincipal();
        return context.getUserPrincipal(); 
    } 
}

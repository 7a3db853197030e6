/*
 * Implements the JAX-RS SecurityContext over a user id and an ActiveDirectoryMatcher, and
 * delegates role checks to the matcher.
 */
package com.netflix.sso.activedirectory;

import com.netflix.sso.SsoPrincipal;

import java.security.Principal;

import javax.ws.rs.core.SecurityContext;

/**
 * Security context created from active directory
 * 
 */
public class ActiveDirectorySecurityContext implements SecurityContext {

    private final String userId;
    private final ActiveDirectoryMatcher matcher;
    
    public ActiveDirectorySecurityContext(String userId, ActiveDirectoryMatcher matcher) {
        this.userId = userId;
        this.matcher = matcher;
    }
    
    public boolean isUserInRole(String regex) {
        return matcher.isUserInRole(regex);
    }

    public Principal getUserPrincipal() {
        // Builds a new principal on each call, using the user id as name, full name and email,
        // with the matcher's group entries.
        return new SsoPrincipal(userId, userId, userId, matcher.getGroups());
    }

    public String getAuthenticationScheme() {
        return "SSO";
    }

    public boolean isSecure() {
        return false;
    }

}

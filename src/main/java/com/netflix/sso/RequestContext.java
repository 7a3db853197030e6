/*
 * Abstracts one HTTP exchange for SSO providers: access to the request and response, redirects,
 * request parameters, and a security context that can be set and read back.
 */
package com.netflix.sso;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.SecurityContext;

public interface RequestContext {
    HttpServletRequest getSevletRequest();
    HttpServletResponse getServletResponse();
    void redirect(String path) throws Exception;
    void setSecurityContext(SecurityContext context);
    SecurityContext getSecurityContext();
    String getRequestParameter(String name);
    boolean isRedirecting();
}

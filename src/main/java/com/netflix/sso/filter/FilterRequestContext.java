/*
 * Backs a RequestContext with the request and response a servlet filter receives. Setting a
 * security context swaps in a wrapped request, so later callers of getSevletRequest see the
 * injected roles and principal.
 */
package com.netflix.sso.filter;

import com.netflix.sso.RequestContext;
import com.netflix.sso.UserRoleRequestWrapper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.SecurityContext;

/**
 * Implementation of RequestContext based on objects provided by a servlet
 * filter.
 */
public class FilterRequestContext implements RequestContext {

    private HttpServletRequest request;
    private HttpServletResponse response;
    private SecurityContext securityContext = null;
    
    public FilterRequestContext(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }
    
    @Override
    public HttpServletRequest getSevletRequest() {
        return request;
    }

    @Override
    public HttpServletResponse getServletResponse() {
        return response;
    }

    @Override
    public void redirect(String url) throws Exception {
        response.sendRedirect(url);
        // Flushing commits the response, which is what makes isRedirecting report true afterwards.
        response.flushBuffer();
    }

    @Override
    public void setSecurityContext(SecurityContext context) {
        // Each call wraps the current request again, so a second call layers a new wrapper over
        // the first.
        this.request = new UserRoleRequestWrapper(context, request);
        this.securityContext = context;
    }
    
    @Override
    public boolean isRedirecting() {
        // Any committed response counts here, not only redirects.
        return response.isCommitted();
    }

    @Override
    public String getRequestParameter(String parameterName) {
        return request.getParameter(parameterName);
    }

    @Override
    public SecurityContext getSecurityContext() {
        return this.securityContext;
    }


}

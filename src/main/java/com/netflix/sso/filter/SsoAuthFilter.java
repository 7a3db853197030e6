/*
 * Servlet filter that runs each HTTP request through an SsoAuthProvider before the rest of the
 * chain. init merges an optional properties file with the filter's init parameters, copies them
 * onto the provider's bean properties, then calls provider.init. doFilter lets the provider act on
 * a FilterRequestContext and continues the chain unless the response is committed. Authorization
 * failures become 403 and other errors become 500.
 */
package com.netflix.sso.filter;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.netflix.sso.RequestContext;
import com.netflix.sso.SsoAuthProvider;
import com.netflix.sso.exception.NotAuthorizedException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.configuration.ConfigurationConverter;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SsoAuthFilter implements Filter {
    private static Logger LOG = LoggerFactory.getLogger(SsoAuthFilter.class);
    
    private SsoAuthProvider provider;

    /**
     * Init parameter holding the path to the properties file
     */
    private static final String PROPERTY_PROPERTIES_FILENAME = "netflix.sso.properties";

    @Inject
    public SsoAuthFilter(SsoAuthProvider provider) {
        this.provider = provider;
    }
    
    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        if (req instanceof HttpServletRequest) {
            HttpServletRequest  request  = (HttpServletRequest)req;
            HttpServletResponse response = (HttpServletResponse)resp;
            RequestContext context = new FilterRequestContext(request, response);

            try {
                // The || chain short-circuits: a logout is tried only if the request was not an
                // auth response, and handleRequest runs only if neither returned true. The overall
                // result is ignored.
                if (provider.handleAuthResponse(context) || 
                    provider.handleLogoutRequest(context) || 
                    provider.handleRequest(context)) {
                }
                
                // A committed response, such as a provider redirect, ends the request here.
                // Otherwise the chain gets the request the provider may have wrapped with a
                // security context.
                if (!context.isRedirecting()) {
                    chain.doFilter(context.getSevletRequest(), context.getServletResponse());
                }
            }
            catch (NotAuthorizedException e) {
                LOG.error("Not authorized for " + request.getRequestURI(), e);
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            catch (Exception e) {
                LOG.error("Error executing SSO auth filter for request " + request.getRequestURI(), e);
                // Only the status is set, and the chain is skipped.
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            } 
        }
        else {
            // Non-HTTP requests bypass SSO entirely.
            chain.doFilter(req, resp);
        }
    }

    @Override
    public void destroy() {
    }
    
    @Override
    public void init(FilterConfig config) throws ServletException {
        try {
            Properties props;
            if (config.getInitParameter(PROPERTY_PROPERTIES_FILENAME) != null) {
                props = ConfigurationConverter.getProperties(new PropertiesConfiguration(config.getInitParameter(PROPERTY_PROPERTIES_FILENAME)));
                LOG.info("Loaded SSO properties: " + props.keySet());
            } else {
                props = new Properties();
            }
            
            // Merge in the filter init parameters
            Enumeration<String> e = config.getInitParameterNames();
            while (e.hasMoreElements()) {
                String name = e.nextElement();
                // Init parameters override file values with the same key once their first letter
                // is lowercased; for example, ClientId becomes clientId.
                props.put(StringUtils.uncapitalize(name), config.getInitParameter(name));
            }
            
            // Bean properties are populated before init, so init sees both the set fields and the
            // full property set. Any failure is wrapped in ServletException, failing filter
            // initialization.
            BeanUtilsBean.getInstance().populate(provider, props);
            provider.init(props);
        }
        catch (Exception e) {
            throw new ServletException(e);
        }
    }

}

/*
 * Links a servlet application to OneLogin by SAML single sign-on. Unauthenticated requests are
 * redirected to the identity provider with a SAML AuthRequest whose assertion consumer URL carries
 * the Base64-encoded URL of the original page. The response posted back is validated against a
 * certificate from a Supplier, and the user name and roles are stored on the SsoSession from the
 * session manager. Later requests read those session attributes to build an
 * ActiveDirectorySecurityContext. Settings come from setters or from init, which must run before
 * any request handling because it can create the certificate supplier and the session manager.
 */
package com.netflix.sso.onelogin;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.netflix.sso.RequestContext;
import com.netflix.sso.SsoAuthProvider;
import com.netflix.sso.SsoSession;
import com.netflix.sso.SsoSessionManager;
import com.netflix.sso.UserAttributes;
import com.netflix.sso.activedirectory.ActiveDirectoryPrefixEntry;
import com.netflix.sso.activedirectory.ActiveDirectorySecurityContext;
import com.netflix.sso.exception.NotAuthorizedException;
import com.onelogin.AccountSettings;
import com.onelogin.AppSettings;
import com.onelogin.saml.AuthRequest;
import com.onelogin.saml.Response;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.util.Properties;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.configuration.ConfigurationConverter;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.reflections.Reflections;
import org.reflections.scanners.Scanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Engine used to link into OneLogin.
 */
@Singleton
public class OneLoginAuthProvider implements SsoAuthProvider {
    private static Logger LOG = LoggerFactory.getLogger(OneLoginAuthProvider.class);

    /**
     * Loaded reflectively by init only when no session manager was injected and the session
     * manager property is absent.
     */
    private static final String DEFAULT_SESSION_MANAGER_CLASS = "com.netflix.sso.sessionmanager.memory.StandardSessionManager";
    
    /**
     * Property keys read by init(Properties); each falls back to the value already in the field,
     * so a value set through a setter survives init unless the property is present.
     */
    private static final String PROPERTY_CONSUMER_SERVICE_URL       = "netflix.sso.onelogin.loginResponseUrl";
    private static final String PROPERTY_TARGET_URL                 = "netflix.sso.onelogin.targetUrl";
    private static final String PROPERTY_ISSUER_URL                 = "netflix.sso.onelogin.issuerUrl";
    private static final String PROPERTY_LOGOUT_URL                 = "netflix.sso.onelogin.logoutUrl";
    private static final String PROPERTY_LOGIN_URL                  = "netflix.sso.onelogin.loginUrl";
    private static final String PROPERTY_PROVIDER_LOGOUT_URL        = "netflix.sso.onelogin.providerLogoutUrl";
    private static final String PROPERTY_IGNORE_REGEX               = "netflix.sso.onelogin.ignoreRegex";
    private static final String PROPERTY_CERTIFICATE_SUPPLIER       = "netflix.sso.onelogin.certificateSupplier";
    private static final String PROPERTY_CERT                       = "netflix.sso.onelogin.cert";
    private static final String PROPERTY_SESSION_MANAGER            = "netflix.sso.onelogin.sessionManager";
    
    /**
     * Used twice: handleAuthResponse matches request URIs that end with it, and
     * internalLoginRedirect appends it to the servlet root to build the consumer URL, so one value
     * must serve both.
     */
    private String consumerServiceUrl;
    private String targetUrl;
    private String issuerUrl;
    private String logoutUrl;
    private String loginUrl;
    private String providerLogoutUrl;
    private String ignoreRegex;
    private String sessionManagerClass = DEFAULT_SESSION_MANAGER_CLASS;
    /**
     * get() is called at each validation, so the certificate may change between logins; a missing
     * supplier or an empty string makes validateToken reject every response.
     */
    private Supplier<String> certificateSupplier;
    
    /**
     * Either injected by Guice or created reflectively in init.
     */
    private SsoSessionManager sessionManager;
    
    /**
     * Parameter name found on the request
     */
    private enum Parameter {
        SAMLResponse,
        Referrer,
    };

    /**
     * Attribute name found on the session
     */
    private enum Attribute {
        SSO_Authenticated,
        SSO_UserName, 
        SSO_UseEmail,
        SSO_Roles;
    };
    
    @Inject
    public OneLoginAuthProvider(SsoSessionManager sessionManager, PropertiesConfiguration propertiesConfiguration) {
        LOG.info("Creating OneLoginAuthProvider (DI)");
        this.propertiesConfiguration = propertiesConfiguration;
        this.sessionManager = sessionManager;
    }
    
    private PropertiesConfiguration propertiesConfiguration;
    
    /**
     * Reflective path: the caller must call init(Properties), which then creates the session
     * manager because the field is still null.
     */
    public OneLoginAuthProvider() {
        LOG.info("Creating OneLoginAuthProvider (non DI)");
    }
    
    /**
     * URL to process auth keys from OneLogin
     * @param loginResponseUrl
     */
    public void setLoginResponseUrl(String loginResponseUrl) {
        this.consumerServiceUrl = loginResponseUrl;
    }

    /**
     * Target URL specified in OneLogin
     */
    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    /**
     * Name of the issuer from OneLogin
     * @param issuerUrl
     */
    public void setIssuerUrl(String issuerUrl) {
        this.issuerUrl = issuerUrl;
    }

    /**
     * Local logoff URL within the server.  This is the URL that should be called to log off.
     */
    public void setLogoutUrl(String logoutUrl) {
        this.logoutUrl = logoutUrl;
    }

    /**
     * Resource that should be called to redirect the user to the OneLogin login page. 
     */
    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    /**
     * URL to assign to redirect the user after logging out
     */
    public void setProviderLogoutUrl(String logoutUrl) {
        this.providerLogoutUrl = logoutUrl;
    }

    /**
     * Configuration of the URLs for which login is not required and should be ignored. 
     */
    public void setIgnoreRegex(String regex) {
        ignoreRegex = regex;
    }
    
    /**
     * Set the session manager class used to create an SSO session
     * @param sessionManagerClass
     */
    public void setSessionManager(String sessionManagerClass) {
        this.sessionManagerClass = sessionManagerClass;
    }

    /**
     * Set the certificate supplier from a class name
     * @param supplierClass
     */
    public void setCertSupplier(String supplierClass) {
        // Instantiates the class through its no-argument constructor, then runs the first
        // @PostConstruct method found on it, standing in for a container; any failure becomes a
        // RuntimeException, and if it happens after the assignment below the new instance stays in
        // the field.
        try {
            this.certificateSupplier = (Supplier<String>) Class.forName(supplierClass).newInstance();
            
            // Scanning is limited to the prefix given by the supplier's class name.
            Reflections ref = new Reflections(supplierClass, new Scanner[0]);
            Set<Method> methods = ref.getMethodsAnnotatedWith(PostConstruct.class);
            if (methods.size() > 0) {
                Method method = Iterables.getFirst(methods, null);
                method.invoke(certificateSupplier);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to create supplier instance for " + supplierClass, e);
        }
    }
    
    /**
     * Set a constant certificate to use.
     * @param cert
     */
    public void setCert(String cert) {
        // Wrapping the fixed string in a Supplier lets validation treat constant and dynamic
        // certificates alike.
        this.certificateSupplier = Suppliers.ofInstance(cert);
    }
    
    /**
     * Set the supplier to use to pull in the certificate for the application from OneLogin
     * @param supplier
     */
    public void setCertSupplier(Supplier<String> supplier) {
        this.certificateSupplier = supplier;
    }
    
    /**
     * Acts only on the consumer URL and returns false elsewhere so the caller can try other
     * handlers; a missing or invalid SAMLResponse raises NotAuthorizedException before any session
     * is touched.
     */
    @Override
    public boolean handleAuthResponse(RequestContext context) throws Exception {
        // Process the authentication response
        HttpServletRequest request = context.getSevletRequest();
        if (request.getRequestURI().endsWith(this.consumerServiceUrl)) {
            String samlResponse = context.getRequestParameter(Parameter.SAMLResponse.name());
            if (samlResponse == null) {
                LOG.info("Failed to get token from response");
                throw new NotAuthorizedException("Missing SAMLResponse");
            }
            
            UserAttributes user;
            try {
                // Every failure from validation, such as a missing certificate or an invalid
                // assertion, is reported as NotAuthorizedException.
                user = validateToken(samlResponse);
            }
            catch (Exception e) {
                throw new NotAuthorizedException(e);
            }

            //Create or get the current session
            SsoSession session = this.sessionManager.getOrCreateSession(context);
            
            // Set the session attributes used for the session
            session.setAttribute(Attribute.SSO_Authenticated.name(), Boolean.TRUE.toString());
            // Only the user name and roles are stored; the roles string is later given to
            // ActiveDirectoryPrefixEntry.newMatcher.
            session.setAttribute(Attribute.SSO_UserName.name(), user.getUserName());
            session.setAttribute(Attribute.SSO_Roles.name(), user.getRoles());

            // Determine the referrer URL
            String url = null;
            try {
                // internalLoginRedirect put the referrer in the query string as URL-encoded
                // Base64; the container undoes the URL encoding and this undoes the Base64, and a
                // failure here only logs and falls back below.
                url = new String(Base64.decodeBase64(request.getParameter(Parameter.Referrer.name())));
            } catch (Exception e) {
                // Gracefully handle cases where there's an exception getting the referer from the request
                LOG.warn("Error getting referrer url from " + request.getRequestURI());
            }
            
            if (url != null && !isSameServer(url, request)) {
                LOG.warn("Ignoring referrer url for another server from " + request.getRequestURI());
                url = null;
            }
            
            // Falls back to the servlet root; if building that also fails, url is still null when
            // passed to redirect.
            if (url == null) {
                // If we didn't have a referrer in the request then try to go back to the root
                // of the current servlet
                try {
                    url = getFullServletUrl(request);
                }
                catch (Exception e) {
                    LOG.warn("Error getting referrer url from " + request.getRequestURI());
                }
            }
                
            // Redirect back to the referrer or the full servlet URL
            context.redirect(url);
            // True tells the caller the response has been handled by the redirect.
            return true;
        }
        return false;
    }


    /**
     * Matches the path info, or the servlet path when there is none, exactly against logoutUrl; a
     * null logoutUrl never matches. The session is invalidated before redirecting to the provider
     * logout URL, or to the servlet root when none is configured.
     */
    @Override
    public boolean handleLogoutRequest(RequestContext context) throws Exception {
        HttpServletRequest request = context.getSevletRequest();
        if (getPathInfo(request).equals(this.logoutUrl)) {
            // Delete the current session
            removeSession(context);

            String redirectUrl = this.providerLogoutUrl;
            if (redirectUrl != null) {
                context.redirect(redirectUrl);
            }
            else {
                context.redirect(getFullServletUrl(request));
            }
            return true;
        }
        return false;
    }
    
    /**
     * Remove the current session so that we no longer have a valid user on this request and all 
     * future requests. 
     */
    @Override
    public void removeSession(RequestContext context) {
        // Gets the session, creating one if needed, only to invalidate it; any Throwable is logged
        // and swallowed so logout still goes on to its redirect.
        try {
            this.sessionManager.getOrCreateSession(context).invalidate();
        }
        catch (Throwable t) {
            LOG.warn("Failed to remove session", t);
        }
    }
    
    /**
     * Same session check as the end of handleRequest but never redirects; an unauthenticated
     * session leaves the context unchanged.
     */
    @Override
    public void injectSecurityContext(RequestContext context) {
        SsoSession session = sessionManager.getOrCreateSession(context);
        // Boolean.valueOf(String) yields true only for "true" in any case, so a missing attribute
        // reads as not authenticated.
        Boolean isAuthenticated = Boolean.valueOf(session.getAttribute(Attribute.SSO_Authenticated.name()));
        if (isAuthenticated != null && isAuthenticated) {
            final String userName = session.getAttribute(Attribute.SSO_UserName.name());
            final String roles = session.getAttribute(Attribute.SSO_Roles.name());
            context.setSecurityContext(new ActiveDirectorySecurityContext(userName, ActiveDirectoryPrefixEntry.newMatcher(roles)));
        }
    }

    /**
     * Returns true on every path: either a login redirect was sent, or the request passes with a
     * security context set when the session holds a user name.
     */
    @Override
    public boolean handleRequest(RequestContext context) throws Exception {
        HttpServletRequest request = context.getSevletRequest();
        SsoSession session = this.sessionManager.getOrCreateSession(context);
        
        // String.matches needs the whole string to match, so the regex is tried on both the full
        // URI and the path info; with context path /app, "/public/.*" matches path info
        // "/public/logo.png" though not the URI "/app/public/logo.png".
        boolean ignoreAuthentication = (this.ignoreRegex != null)  &&  
                    (request.getRequestURI().matches(this.ignoreRegex)  ||  getPathInfo(request).matches(this.ignoreRegex));
            
        Boolean isAuthenticated = Boolean.valueOf(session.getAttribute(Attribute.SSO_Authenticated.name()));
        // Ignored requests skip the login even when unauthenticated, but still get a security
        // context below if the session already has a user name.
        if (! ignoreAuthentication && (isAuthenticated == null || !isAuthenticated)) {
            // An AJAX call can't follow a login redirect, so reject it as not authorized
            if ("XMLHttpRequest".equals(request.getHeader("X-Requested-With"))) {
                throw new NotAuthorizedException("Not authorized for AJAX call");
            }
          
            // Build the URL of the current request so the browser can come back to it after login
            String query = request.getQueryString();
            String referrer = new URI(request.getScheme(), 
                                   null, 
                                   request.getServerName(), 
                                   request.getServerPort(), 
                                   null, 
                                   null, 
                                   null).toString() + request.getRequestURI() + (query == null ? "" : "?" + query);
            this.internalLoginRedirect(context, referrer);
            return true;
        }
        
        final String userName = session.getAttribute(Attribute.SSO_UserName.name());
        final String roles = session.getAttribute(Attribute.SSO_Roles.name());
        if (userName != null) {
            context.setSecurityContext(new ActiveDirectorySecurityContext(userName, ActiveDirectoryPrefixEntry.newMatcher(roles)));
        }
        return true;
    }


    /**
     * Explicit login entry point: the exact path match sends the browser to the provider with the
     * servlet root as the page to return to.
     */
    @Override
    public boolean handleLoginRequest(RequestContext context) throws Exception {
        final HttpServletRequest request = context.getSevletRequest();
        if (getPathInfo(request).equals(this.loginUrl)) {
            internalLoginRedirect(context, getFullServletUrl(request));
            return true;
        }
        return false;
    }

    /**
     * Redirect to an external login page (OneLogin)
     * @param context
     * @param referrer
     * @throws Exception
     */
    private void internalLoginRedirect(RequestContext context, String referrer) throws Exception {
        // The consumer URL is servlet root + consumerServiceUrl + Referrer parameter, where the
        // referrer is Base64-encoded from its platform-default bytes and then URL-encoded so it
        // survives as one query value.
        final HttpServletRequest request = context.getSevletRequest();
        final AppSettings appSettings = new AppSettings();
        appSettings.setAssertionConsumerServiceUrl(getFullServletUrl(request) + consumerServiceUrl + 
                "?Referrer=" + URLEncoder.encode(new String(Base64.encodeBase64(referrer.getBytes())), "UTF-8"));
        appSettings.setIssuer(issuerUrl);
        
        final AccountSettings accSettings = new AccountSettings();
        accSettings.setIdpSsoTargetUrl(targetUrl);
        
        final AuthRequest authReq = new AuthRequest(appSettings, accSettings);
        // The serialized request is URL-encoded and stripped of line breaks with getRidOfCRLF
        // before being appended as the SAMLRequest query parameter to the provider's target URL.
        final String reqString = accSettings.getIdp_sso_target_url() 
                + "?SAMLRequest=" 
                + AuthRequest.getRidOfCRLF(URLEncoder.encode(authReq.getRequest(1), "UTF-8"));

        context.redirect(reqString);
    }



    /**
     * The supplier's get() runs here and again in validateToken, so a supplier that does work on
     * each call does it twice per login.
     */
    private boolean hasCertificate() {
        return (certificateSupplier != null  &&  !certificateSupplier.get().isEmpty());
    }

    
    /**
     * Checks run in order: null token, certificate present, then the assertion's validity against
     * that certificate; each failure is a CertificateException with its own message, and success
     * maps NameID to the user name and memberOf to the roles.
     */
    private UserAttributes validateToken(String token) throws CertificateException, Exception {
        if (token == null) {
            throw new CertificateException("No user token");
        }
        if (hasCertificate()) {
            final AccountSettings accountSettings = new AccountSettings();
            accountSettings.setCertificate(certificateSupplier.get());
    
            final Response samlResponse = new Response(accountSettings);
            samlResponse.loadXmlFromBase64(token);
            if (samlResponse.isValid()) {
                final UserAttributes user = new UserAttributes();
                user.setUserName(samlResponse.getNameId());
                user.setRoles(samlResponse.getMemberOf());
                
                return user;
            }
            else {
                throw new CertificateException("User not authenticated");
            }
        }
        else {
            throw new CertificateException("Missing certificate");
        }
    }

    /**
     * Return the URL to the root of the current servlet.
     * @param request
     * @return
     * @throws Exception
     */
    private static String getFullServletUrl(HttpServletRequest request) throws Exception {
        return new URI(request.getScheme(), 
                       null, 
                       request.getServerName(), 
                       request.getServerPort(), 
                       request.getContextPath() + request.getServletPath(), 
                       null, 
                       null).toString();
    }
    
    /**
     * Return true if the URL points to the same scheme, host and port as the request.
     */
    private static boolean isSameServer(String url, HttpServletRequest request) {
        try {
            URI target = new URI(url);
            return target.getScheme() != null && target.getScheme().equalsIgnoreCase(request.getScheme())
                && target.getHost() != null && target.getHost().equalsIgnoreCase(request.getServerName())
                && target.getPort() == request.getServerPort();
        }
        catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Return the path info of the request, or the servlet path when there is no path info.
     * @param request
     * @return
     */
    private static String getPathInfo(HttpServletRequest request) {
        // Lets login and logout paths match whether the servlet is mapped with a wildcard, giving
        // path info, or as an exact path, giving only a servlet path.
        String pathInfo = request.getPathInfo();
        if (pathInfo == null) {
            return request.getServletPath();
        }
        else {
            return pathInfo;
        }
    }

    /**
     * Initialize this provider with the properties provided.  Primarily used when instantiated 
     * reflectively.
     */
    @Override
    public void init(Properties props) {
        // Each property overrides the current field only when present.
        LOG.info("PostConstruct on OneLoginAuthProvider");
        
        consumerServiceUrl  = props.getProperty(PROPERTY_CONSUMER_SERVICE_URL,      consumerServiceUrl);
        targetUrl           = props.getProperty(PROPERTY_TARGET_URL,                targetUrl );
        issuerUrl           = props.getProperty(PROPERTY_ISSUER_URL,                issuerUrl);
        logoutUrl           = props.getProperty(PROPERTY_LOGOUT_URL,                logoutUrl);
        loginUrl            = props.getProperty(PROPERTY_LOGIN_URL,                 loginUrl);
        providerLogoutUrl   = props.getProperty(PROPERTY_PROVIDER_LOGOUT_URL,       providerLogoutUrl);
        ignoreRegex         = props.getProperty(PROPERTY_IGNORE_REGEX,              ignoreRegex);

        // An inline certificate takes precedence over a supplier class; with neither property, a
        // supplier set earlier through a setter stays in place.
        String cert = props.getProperty(PROPERTY_CERT, null);
        if (cert != null) {
            setCert(cert);
        }
        else {
            String supplierClass = props.getProperty(PROPERTY_CERTIFICATE_SUPPLIER, null);
            if (supplierClass != null) {
                setCertSupplier(supplierClass);
            }
        }
        
        // An injected manager is kept as is; otherwise the class named by the property, or the
        // default, is created and initialized with the same properties.
        if (sessionManager == null) {
            sessionManagerClass = props.getProperty(PROPERTY_SESSION_MANAGER, sessionManagerClass);
            
            try {
                sessionManager = (SsoSessionManager) Class.forName(sessionManagerClass).newInstance();
                sessionManager.initialize(props);
            }
            catch (Exception e) {
                throw new RuntimeException("Failed to create SsoSessionManager " + sessionManagerClass, e);
            }
        }
    }

    /**
     * Initialize with values contained in properties manager.  Primarily used when 
     * instantiated by Guice.
     */
    @PostConstruct
    public void init() {
        // Depends on the configuration given to the injecting constructor, converted into
        // Properties for the shared init path.
        init(ConfigurationConverter.getProperties(propertiesConfiguration));
    }

    
    @Override
    public String toString() {
        // Lists the URL settings and the ignore regex only; the certificate and the session
        // manager are left out.
        return "OneLoginAuthProvider [consumerServiceUrl=" + this.consumerServiceUrl + 
                ", targetUrl="  + this.targetUrl + 
                ", issuerUrl="  + this.issuerUrl + 
                ", logoutUrl="  + this.logoutUrl + 
                ", providerLogoutUrl="  + this.providerLogoutUrl +
                ", loginUrl="   + this.loginUrl + 
                ", ignoreRegex=" + this.ignoreRegex + 
                "]";
    }
}

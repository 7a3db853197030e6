/*
 * Sets up per-request state around the rest of the filter chain and tears it down afterwards.
 * doFilter passes non-HTTP requests and /favicon.ico straight through. Other requests run
 * safeDoFilter in a new binding context, which may wrap the request, wraps HTTP responses,
 * publishes both through CurrentRequest and CurrentResponse, builds the request context, tracer
 * and RequestInfo, checks the request id, and applies optional throttling and simulation before
 * calling the chain. Afterwards it adds response headers, commits the wrapper and fires
 * after-request callbacks, unless the request was throttled. init must run first, since it fills
 * in the tracer provider, throttler, request-context manager and request-id flags that
 * safeDoFilter reads.
 */
package com.netflix.server.base;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.config.FastProperty;
import com.netflix.config.FastProperty.BooleanProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.geoclient.CurrentTopLevelRequestCookie;
import com.netflix.geoclient.GeoClientManager;
import com.netflix.geoclient.TopLevelRequestCookieManager;
import com.netflix.lang.BindingContexts;
import com.netflix.logging.Counter;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.Tracer;
import com.netflix.logging.aspects.LoggingAspect;
import com.netflix.server.base.events.EventHandlingInitializer;
import com.netflix.server.base.listeners.ResponseChangeListenerRegistry;
import com.netflix.server.base.renderers.DebugStatusRenderer;
import com.netflix.server.base.renderers.DiagnosticDataStatusRenderer;
import com.netflix.server.base.simulation.SimulationAction;
import com.netflix.server.base.status.StatusRegistry;
import com.netflix.server.base.throttle.Throttler;
import com.netflix.server.context.ContextSerializationException;
import com.netflix.server.context.CurrentRequest;
import com.netflix.server.context.CurrentRequestContext;
import com.netflix.server.context.CurrentRequestInfo;
import com.netflix.server.context.CurrentResponse;
import com.netflix.server.context.RequestContext;
import com.netflix.server.context.RequestInfo;
import com.netflix.tracing.TracerImpl;
import com.netflix.tracing.spi.CurrentTracerProvider;
import com.netflix.tracing.spi.CurrentTracerProviderImpl;
import com.netflix.tracing.spi.Endpoint;
import com.netflix.tracing.spi.Span;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet filter that sets up the per-request state (current request and response,
 * request context, tracer, request info) around the rest of the filter chain.
 *
 * Injection is supported for:
 * - RequestContextManager
 * - CurrentTracerProvider
 *
 * Both are optional: without injection the request-context manager comes from
 * configuration or DefaultRequestContextManager, and the tracer provider falls
 * back to NON_DI_INTENDED_INSTANCE.
 */

@Singleton
public class NFFilter implements Filter {

    /**
     * Prefix for messages passed to logWarn, which logs a message only on the call where
     * Counter.increment returns 1 for that exact text.
     */
    static final String COUNTER_PREFIX = "NFFilter:";

    private static final String INSTANCE_HEADER = "X-Netflix.client.instance";
    private static final String ACCEPT_CONFIG_NAME = "requestId.accept";
    private static final String REQUIRE_CONFIG_NAME = "requestId.require";
    private static final String BUFFER_RESPONSE_NAME = "response.buffer";
    /**
     * parseBooleanConfigParam matches both arrays case-insensitively and rejects any init
     * parameter value found in neither.
     */
    private static final String TRUE_VALUES[] = { "true", "yes" };
    private static final String FALSE_VALUES[] = { "false", "no" };

    public static final String PROP_PREFIX = "netflix.server.base";

    /**
     * wrapRequest compares these case-insensitively against the HTTP method.
     */
    private static final String REQUEST_METHODS_TO_WRAP[] = { "POST", "PUT" };

    public static final String ADD_REQ_ID_FOR_EDGE_PROP_NAME = PROP_PREFIX + ".edge.send.request.id.back";
    /**
     * updateHeaders reads this on each call; when it is true, a top-level request gets its request
     * id echoed in the X-Netflix.request.toplevel.uuid response header.
     */
    private static final BooleanProperty ADD_REQ_ID_RESPONSE_HEADER_FOR_EDGE =
        new BooleanProperty(ADD_REQ_ID_FOR_EDGE_PROP_NAME, false);

    /**
     * wrapRequest reads this per request; it defaults to true, so POST and PUT bodies are wrapped
     * unless it is turned off.
     */
    private static final BooleanProperty WRAP_POST_REQUESTS =
            new BooleanProperty(PROP_PREFIX + ".wrap_posts", true);

    /**
     * Names a RequestContextManager class to instantiate in init; when a class is set, its
     * instance replaces even an injected manager.
     */
    private static final String REQUEST_CONTEXT_MANAGER_IMPL = PROP_PREFIX + ".request_context_manager.impl";

    public static final String SIMULATION_ENABLED_PROP_NAME = SimulationAction.SIMULATION_PROP_PREFIX + ".enabled";
    private static final BooleanProperty SIMULATION_ENABLED =
        new BooleanProperty(SIMULATION_ENABLED_PROP_NAME, false);

    private static final BooleanProperty THROTTLING_ENABLED =
        new BooleanProperty(PROP_PREFIX + ".throttling.enabled", false);


    private static final String UNAVAILABLE_MSG = "Service Unavailable - retry after a while";

    private static final String HOST_HEADER_NAME = "host";

    /**
     * These defaults apply when the matching init parameter is absent. Because require defaults to
     * true, setting only requestId.accept to false is inconsistent and makes init throw.
     */
    private boolean acceptsRequestIds = true;
    private boolean requiresRequestIds = true;
    private boolean bufferResponse = true;

    /**
     * Captured once at construction; updateHeaders writes "UNKNOWN/DEV" in its place when it is
     * null.
     */
    private final String instanceName;

    /**
     * Assigned in init and used only on requests where THROTTLING_ENABLED was true at the start of
     * safeDoFilter.
     */
    private Throttler throttler;

    /**
     * Injection is optional; init may replace this with a configured class or, if it is still
     * null, with DefaultRequestContextManager.
     */
    @Inject
    private RequestContextManager requestContextManager;

    /**
     * Injection is optional; init substitutes NON_DI_INTENDED_INSTANCE when this is null, and
     * safeDoFilter dereferences it on every request, so init must run before doFilter.
     */
    @Inject
    private CurrentTracerProvider tracerProvider;

    private final ILog logger = LogManager.getLogger(NFFilter.class);

    private String appName;

    public NFFilter() {
        instanceName = ApplicationInfoManager.getInstance().getInfo().getId();
    }



    @Override
    public void init(FilterConfig config) throws ServletException {

        // This fallback is set before any config parsing, so the provider is filled in even if a
        // later step of init throws.
        if (null == tracerProvider) {
            tracerProvider = CurrentTracerProviderImpl.NON_DI_INTENDED_INSTANCE;
        }

        InstanceInfo instanceInfo = ApplicationInfoManager.getInstance().getInfo();
        appName = instanceInfo.getAppName();

        acceptsRequestIds = parseBooleanConfigParam(config, ACCEPT_CONFIG_NAME, acceptsRequestIds);
        requiresRequestIds = parseBooleanConfigParam(config, REQUIRE_CONFIG_NAME, requiresRequestIds);
        // Example: init parameter requestId.accept=no with requestId.require absent leaves
        // requiresRequestIds at true, so this throws and the filter fails to start.
        if (requiresRequestIds && !acceptsRequestIds) {
            throw new IllegalArgumentException("Inconsistent configuration: requires but does not accept a request-id");
        }

        throttler = Throttler.getInstance();

        bufferResponse = parseBooleanConfigParam(config, BUFFER_RESPONSE_NAME, bufferResponse);

        DebugData.initialize();

        initRequestContextManagerIfNotInjected();

        ResponseChangeListenerRegistry.initialize();

        StatusRegistry.getInstance().registerStatusRenderer(new DebugStatusRenderer());

        StatusRegistry.getInstance().registerStatusRenderer(new DiagnosticDataStatusRenderer());

        EventHandlingInitializer.init();
    }

    /**
     * A class named by the request_context_manager.impl property is created through its
     * no-argument constructor and overrides any injected manager. If creation fails, the error is
     * logged and the existing value is kept. Only when the manager is still null does it fall back
     * to DefaultRequestContextManager, whose provider defers GeoClientManager.getInstance() until
     * get() is called.
     */
    private void initRequestContextManagerIfNotInjected() {

        final FastProperty prop = FastProperty.getInstance(REQUEST_CONTEXT_MANAGER_IMPL);
        try {
            @SuppressWarnings("rawtypes")
            final Class managerClass = prop.getNamedClass();
            if (managerClass != null) {
                requestContextManager = (RequestContextManager) managerClass.newInstance();
            }
        } catch (Exception e) {
            logger.error("Configured RequestContextManager: " + prop.getString() + " is not instantiable.  Will use DefaultRequestContextManager", e);
        }

        if (null == requestContextManager) {
            requestContextManager = new DefaultRequestContextManager(new Provider<GeoClientManager>() {

                @Override
                public GeoClientManager get() {
                    return GeoClientManager.getInstance();
                }
            });
        }

        logger.info("Using request-context manager " + requestContextManager);
    }

    /**
     * Returns defaultValue when the parameter is absent. Otherwise it matches case-insensitively,
     * so "YES" gives true and "No" gives false, while "1" throws IllegalArgumentException and
     * stops init.
     */
    private boolean parseBooleanConfigParam(FilterConfig config, String name, boolean defaultValue) {
        String param = config.getInitParameter(name);
        if (param == null) {
            return defaultValue;
        }
        for (String s : TRUE_VALUES) {
            if (s.equalsIgnoreCase(param)) {
                return true;
            }
        }
        for (String s : FALSE_VALUES) {
            if (s.equalsIgnoreCase(param)) {
                return false;
            }
        }
        throw new IllegalArgumentException("Filter configuration parameter " + name + " is not a valid boolean value: " + param);
    }

    /**
     * Requests rejected by shouldProcessRequest, including every non-HTTP request by default, go
     * down the chain with no per-request setup. The Callable lets safeDoFilter run under
     * BindingContexts.callWithNewContext, which declares Exception. IOException and
     * ServletException come back out as their own types, and anything else, runtime exceptions
     * included, is wrapped in a ServletException.
     */
    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("AFBR_ABNORMAL_FINALLY_BLOCK_RETURN")
    public void doFilter(final ServletRequest request, final ServletResponse response,
            final FilterChain chain) throws IOException, ServletException {

        if (!shouldProcessRequest(request)) {
            chain.doFilter(request, response);
            return;
        }

        try {
            Callable<Void> callable =  new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    safeDoFilter(request, response, chain);
                    return null;
                }
            };

            BindingContexts.callWithNewContext(callable);

        } catch (IOException ex) {
            throw ex;
        } catch (ServletException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ServletException(ex);
        }
    }

    /**
     * The inner try covers the request itself. The outer finally clears the tracer and logging
     * context on every exit, including early returns and exceptions from wrapping or from the
     * inner finally.
     */
    private void safeDoFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {

        try {
            final ResponseWrapper wrapper = wrapResponse(request, response);
            // For a non-HTTP response the wrapper is null and the original response is used, so
            // the inner finally adds no headers and commits nothing.
            final ServletResponse responseOut = wrapper == null ? response : wrapper;
            final ServletRequest wrappedRequest = wrapRequest(request);
            boolean throttled = false;
            // Read once here, so the same value governs both the throttle check and
            // throttler.notifyAfterRequest, even if the property changes during the request.
            final boolean throttlingEnabled = THROTTLING_ENABLED.get();

            try {
                if (HttpServletRequest.class.isInstance(wrappedRequest)) {
                    final HttpServletRequest httpRequest =
                        HttpServletRequest.class.cast(wrappedRequest);

                    // The possibly wrapped request is published, not the original;
                    // isCurrentRequestWrapped relies on this.
                    CurrentRequest.set(httpRequest);
                    CurrentResponse.set(responseOut);
                    CurrentRequest.initDebugData();
                    DebugData.noteNewRequest();

                    setCurrentTopLevelRequestCookie(httpRequest);
                }

                if (requestContextManager != null) {
                    Tracer tracer = Tracer.startNanoTracer("RequestContext setup");
                    requestContextManager.initRequestContext();
                    tracer.stopAndLogTracer();
                }

                // A fresh tracer with a span for this application is set on every request;
                // tracerProvider.cleanup in the outer finally clears it.
                tracerProvider.setCurrentTracer(new TracerImpl(new Span(new Endpoint(appName))));
                // This must follow initRequestContext and CurrentRequest.set, because
                // checkRequestId reads both CurrentRequestContext and CurrentRequest.
                checkRequestId();

                final RequestInfo info = makeRequestInfo(wrappedRequest);
                // Published before throttling and the chain, so updateContentBufferingTime,
                // possiblyHandleException, shouldReportDebugInfo and finishRequestInfo can all
                // reach it.
                CurrentRequestInfo.set(info);

                if (wrappedRequest instanceof RequestWrapper) {
                    ((RequestWrapper) wrappedRequest).updateContentBufferingTime(info);
                }

                // The throttle check comes before the before-request notifications. A throttled
                // request therefore gets neither before- nor after-callbacks and its wrapper is
                // never committed; only throttler.notifyAfterRequest still runs in finally.
                if (throttlingEnabled) {
                    throttled = throttler.shouldRequestBeThrottled(wrappedRequest);
                    if (throttled) {
                        handleThrottled(wrappedRequest, responseOut);
                        return;
                    }
                }

                BaseLogger.notifyBeforeRequest();
                RequestCallback.notifyBeforeRequest();

                // When simulation is enabled, it decides by request URI whether
                // normal handling continues down the chain.
                if (SIMULATION_ENABLED.get() && request instanceof HttpServletRequest &&
                        response instanceof HttpServletResponse                       &&
                        ! SimulationAction.shouldContinueNormalHandling(((HttpServletRequest) request).getRequestURI(),
                                (HttpServletResponse) responseOut )) {

                    // Simulation has answered the request; the chain is skipped, but the finally
                    // block still adds headers, commits the wrapper and fires after-request
                    // callbacks.
                    return;
                }
                chain.doFilter(wrappedRequest, responseOut);

            } catch (IOException ex) {
                // A client abort is absorbed here. Any other IOException is rethrown by
                // possiblyHandleException, and both finally blocks still run as it leaves.
                possiblyHandleException(ex);
                return;
            } finally {

                // Pairs with shouldRequestBeThrottled and runs for throttled and unthrottled
                // requests alike, since throttlingEnabled was captured before the check.
                if (throttlingEnabled) {
                    throttler.notifyAfterRequest(wrappedRequest);
                }

                if (!throttled) {
                    // Headers are added before commit is called on the wrapper. Non-HTTP responses
                    // skip both steps but still finish RequestInfo and fire callbacks.
                    if (wrapper != null) {
                        updateHeaders(wrapper);
                        wrapper.commit();
                    }
                    finishRequestInfo();
                    RequestCallback.notifyAfterRequest();
                    BaseLogger.notifyAfterRequest();
                }
            }
        } finally {
            // Catching Throwable here keeps a cleanup failure from replacing an exception already
            // leaving the inner try.
            try {
                tracerProvider.cleanup();
                LoggingAspect.clearLoggingContext();
            } catch (Throwable t) {
                logger.warn("Error clearing tracer or logging aspect", t);
            }
        }
    }

    @Override
    public void destroy() {
        // Nothing to destroy
    }

    /**
     * Returns null for a non-HTTP response. Whether the wrapper buffers is decided per request by
     * shouldBufferResponse.
     */
    private ResponseWrapper wrapResponse(ServletRequest request,
            ServletResponse response) {

        if (HttpServletResponse.class.isInstance(response)) {
            return new ResponseWrapper(HttpServletResponse.class.cast(response),
                                        shouldBufferResponse(request, response));
        }
        return null;
    }

    /**
     * The default ignores its arguments and returns the response.buffer init value; an override
     * can decide per request.
     */
    protected boolean shouldBufferResponse(ServletRequest request, ServletResponse response)
    {
        return bufferResponse;
    }

    private void setCurrentTopLevelRequestCookie(HttpServletRequest request) {
        CurrentTopLevelRequestCookie.set(TopLevelRequestCookieManager.getInstance().findCookie(request));
    }

    /**
     * Subclasses can override this to return their own RequestWrapper if they wish.
     * The returned request is the one passed down the filter chain.
     * <p>
     * Default is to wrap POST and PUT requests.
     */
    protected ServletRequest wrapRequest(ServletRequest request) throws IOException {
        // Example: with wrap_posts at its default, a method of "post" matches and gets a
        // RequestWrapper, while GET or a non-HTTP request is returned unchanged.
        if (WRAP_POST_REQUESTS.get() && HttpServletRequest.class.isInstance(request)) {
            HttpServletRequest httpRequest =
                HttpServletRequest.class.cast(request);
            String method = httpRequest.getMethod();
            for (String s : REQUEST_METHODS_TO_WRAP) {
                if (s.equalsIgnoreCase(method)) {
                    return new RequestWrapper(httpRequest);
                }
            }
        }
        return request;
    }

    /**
     * Subclasses can override this to use a different rule for when to process the request.
     */
    protected boolean shouldProcessRequest(ServletRequest request) {
        if (!HttpServletRequest.class.isInstance(request)) {
            return false;
        }
        final HttpServletRequest httpRequest =
            HttpServletRequest.class.cast(request);
        final String uri = httpRequest.getRequestURI();
        // This is an exact URI match: "/favicon.ico" is skipped, but "/static/favicon.ico" is
        // processed.
        if ("/favicon.ico".equals(uri)) {
            return false;
        }
        return true;
    }

    /**
     * When requiresRequestIds is set and the context has no id, this warns and names the caller by
     * the X-Netflix.client.appid header, else the Host header, else the remote address.
     * Separately, an id that is present while acceptsRequestIds is false logs an error. With both
     * flags at their defaults, only a missing id is reported.
     */
    private void checkRequestId() {
        RequestContext ctxt = CurrentRequestContext.get();
        String id = ctxt.getRequestId();
        if (requiresRequestIds && id == null) {
            HttpServletRequest request = CurrentRequest.get();
            if (request == null) {
                logError("No RequestId found; not an HTTPServletRequest");
            } else {
                String detail = "";
                String clientAppName = request.getHeader("X-Netflix.client.appid");
                if (clientAppName != null) {
                    detail = "client app:" + clientAppName;
                } else {
                    String host = request.getHeader(HOST_HEADER_NAME);
                    if (host == null) {
                        host = request.getRemoteAddr();
                    }
                    detail = "remote host:" + host;
                }
                logWarn("No RequestId found;" +
                    detail +
                    ". If you do not require a requestId, you must set the filter init parameter '" +
                    REQUIRE_CONFIG_NAME +
                    "' to false in your web.xml.");
            }
        }
        if (!acceptsRequestIds && id != null) {
            logError("RequestId header provided but not allowed. If you indeed need your clients to send you a request id, set the filter init parameter '" +
                ACCEPT_CONFIG_NAME +
                "' to true in your web.xml.");
        }
    }

    /**
     * Subclasses can override this to create their own RequestInfo class.
     */
    protected RequestInfo makeRequestInfo(ServletRequest request) {
        return new RequestInfo();
    }

    /**
     * A non-top-level request gets each modified bidirectional context written back as a response
     * header. A top-level request gets the request id header only when the edge property is on. A
     * serialization failure skips these context headers, but the instance and debug headers below
     * are still added.
     */
    protected void updateHeaders(HttpServletResponse response) {
        try {
            if(!CurrentRequestContext.get().isToplevel(true)) {
                Map<String, String> modifiedCtx
                        = CurrentRequestContext.get().getModifiedBidirectionalContexts();
                for (Map.Entry<String, String> entry : modifiedCtx.entrySet()) {
                    response.addHeader(entry.getKey(), entry.getValue());
                    logger.debug(String.format("Added a bi-directional context back as response "
                            + "header with name %s and value %s",
                            entry.getKey(), entry.getValue()));
                }
            } else if (ADD_REQ_ID_RESPONSE_HEADER_FOR_EDGE.get()) {
                response.addHeader("X-Netflix.request.toplevel.uuid", CurrentRequestContext.get().getRequestId());
            }

        } catch (ContextSerializationException e) {
            logger.warn("Failed to serialize modified bi-directional contexts. This means"
                    + " no bi-directional contexts will be written back to the caller.", e);
        }

        // A header already set downstream is kept.
        String instance = instanceName == null ? "UNKNOWN/DEV" : instanceName;
        // A header already set downstream is kept, so the chain can override the instance value.
        if (!response.containsHeader(INSTANCE_HEADER)) {
            response.addHeader(INSTANCE_HEADER, instance);
        }
        RequestInfo info = CurrentRequestInfo.get();
        if (shouldReportDebugInfo(info)) {
            String debug = CurrentRequest.getDebugData();
            // Null or empty debug data adds no header. Otherwise the data is prefixed with a
            // newline and passed through CurrentRequest.encodeDebugData before becoming the header
            // value.
            if (debug != null && !"".equals(debug)) {
                String txt = CurrentRequest.encodeDebugData("\n" + debug);
                response.addHeader("X-Netflix.debug.data", txt);
            }
        }
    }

    /**
     * Return true if the debug info should be reported as a response header.
     * Default is to report in non-prod environments and for non-toplevel requests.
     * Subclasses can override this for their own purposes.
     */
    protected boolean shouldReportDebugInfo(RequestInfo info) {
        // Example: environment "test" always reports. In "prod", only a non-top-level request
        // reports, and a null RequestInfo reports nothing.
        if (!"prod".equals(NetflixConfiguration.getEnvironment())) {
            return true;
        }

        if (info != null && !info.isToplevel()) {
            return true;
        }

        return false;
    }

    protected void finishRequestInfo() {
        RequestInfo info = CurrentRequestInfo.get();
        if (info != null) {
            info.finished();
        }
    }

    /**
     * Subclasses can override this to do their own exception handling.
     * If this method throws the given exception, it will get re-thrown
     * from doFilter.
     * <p>
     * Default is to handle ClientAbortException by marking the RequestInfo.
     */
    protected void possiblyHandleException(IOException ex) throws IOException {
        // Walks the cause chain and matches the Catalina ClientAbortException by class name, so
        // that class is not needed at compile time. Example: an IOException whose cause is a
        // ClientAbortException marks RequestInfo disconnected, logs a warning and returns. If no
        // link matches, the original exception is rethrown.
        Throwable c = ex;
        while (c != null) {
            if (IOException.class.isInstance(c) &&
                "org.apache.catalina.connector.ClientAbortException".equals(c.getClass().getName())) {
                RequestInfo info = CurrentRequestInfo.get();
                if (info != null) {
                    info.disconnected();
                }
                logger.warn("Client aborted request");
                return;
            }
            c = c.getCause();
        }
        throw ex;
    }

    /**
     * Prefixed with "NFFilter error: " and logged only on the call where Counter.increment returns
     * 1 for that exact text.
     */
    protected void logError(String descr) {
        String msg = "NFFilter error: " + descr;
        if (Counter.increment(msg) == 1) {
            logger.error(msg);
        }
    }

    /**
     * Returns true when the published request is a RequestWrapper; by default that means a POST or
     * PUT with wrap_posts on.
     */
    public static boolean isCurrentRequestWrapped() {
        return CurrentRequest.get() instanceof RequestWrapper;
    }

    /**
     * This reports buffering: it returns true only when the current response is a ResponseWrapper
     * that reports itself buffered, and false for a non-buffering wrapper or no response.
     */
    public static boolean isCurrentResponseWrapped() {

        HttpServletResponse response = (HttpServletResponse) CurrentResponse.get();
        if (null != response && response instanceof ResponseWrapper) {
            return ((ResponseWrapper) response).isResponseBuffered();
        } else {
            return false;
        }
    }

    /**
     * Logs once per counter like logError, but uses COUNTER_PREFIX and the warn level.
     */
    private void logWarn(String descr) {
        String msg = COUNTER_PREFIX + descr;
        if (Counter.increment(msg) == 1) {
            logger.warn(msg);
        }
    }

    /**
     * An HTTP response gets a 503 error with UNAVAILABLE_MSG; any other response has the message
     * written and flushed. BaseLogger.notifyRequestThrottled fires in both cases.
     */
    private void handleThrottled(ServletRequest request, ServletResponse response) throws IOException{
        if (response instanceof HttpServletResponse) {
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            httpResponse.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, UNAVAILABLE_MSG);
        } else {
            response.getWriter().print(UNAVAILABLE_MSG);
            response.flushBuffer();
        }
        BaseLogger.notifyRequestThrottled();
    }

}

package com.netflix.server.base;

import com.netflix.appinfo.AmazonInfo;
import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.appinfo.DataCenterInfo;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.config.FastProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.Counter;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.Tracer;
import com.netflix.server.context.CurrentRequest;
import com.netflix.server.context.CurrentRequestContext;
import com.netflix.server.context.CurrentRequestInfo;
import com.netflix.server.context.RequestContext;
import com.netflix.server.context.RequestInfo;
import com.netflix.tracing.RequestTrace;

import edu.umd.cs.findbugs.annotations.OverrideMustInvoke;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Class for logging server method invocation stats.
 *
 */
public class BaseLogger
{
    private static final String PROP_PREFIX = "netflix.server.base.logging";
    private static final FastProperty.BooleanProperty ENABLE_REQUEST_STATS_JMX = new FastProperty.BooleanProperty(PROP_PREFIX + ".jmx.enable", true);
    private static final FastProperty.BooleanProperty ENABLE_REQUEST_STATS_TRACER = new FastProperty.BooleanProperty(PROP_PREFIX + ".tracer.enable", true);

    private static final String REQUEST_TRACE_PROP_PREFIX = "netflix.server.base.request.trace";
    /**
     * Both sampling percents default to 0, so random tracing is off unless configured.
     */
    private static final FastProperty.IntProperty REQUEST_TRACE_CALLGRAPH_PERCENT = new FastProperty.IntProperty(REQUEST_TRACE_PROP_PREFIX + ".callgraph.percent", 0);
    private static final FastProperty.IntProperty REQUEST_TRACE_LOCAL_PERCENT = new FastProperty.IntProperty(REQUEST_TRACE_PROP_PREFIX + ".local.percent", 0);

    private static final String CUSTOM_TRACE_PROPERTY = REQUEST_TRACE_PROP_PREFIX + ".custom.checker.impl";
    private static final FastProperty.BooleanProperty ENABLE_CUSTOM_REQUEST_TRACE = new FastProperty.BooleanProperty(REQUEST_TRACE_PROP_PREFIX + ".custom.enable", true);

    /**
     * Guards theLogger and serializes initialize and shutdown.
     */
    private static Object initLock = new Object();
    private static BaseLogger theLogger = null;
    private static final ILog LOG = LogManager.getLogger(BaseLogger.class);
    private final InstanceInfo appInstance;
    private final String availabilityZone;
    private final String instanceId;
    //Created in initialize() when a custom checker class is configured.
    private static ICustomTraceChecker customChecker = null;

    public BaseLogger() 
    {
        // The zone stays empty unless the data center info is AmazonInfo. The id falls back to
        // "UNKNOWN" when there is no instance info or its id is null.
        String zone = "";
        String id = "UNKNOWN";
        
        appInstance = ApplicationInfoManager.getInstance().getInfo();
        
        if (appInstance != null) 
        {
            DataCenterInfo info = appInstance.getDataCenterInfo();
            
            if (AmazonInfo.class.isInstance(info)) 
            {
                AmazonInfo amazonInfo = AmazonInfo.class.cast(info);
                zone = amazonInfo.get(AmazonInfo.MetaDataKey.availabilityZone);
            }

            id = appInstance.getId();
        }
        
        instanceId = id == null ? "UNKNOWN" : id;
        availabilityZone = zone;
    }

    /**
     * Called when this is started.
     */
    @OverrideMustInvoke
    public void initialize() 
    {
        synchronized (initLock) 
        {
            // Only the first initialize since the last shutdown takes effect. Later calls only log
            // a warning.
            if (theLogger == null) 
            {
                String customCheckerClassName = null;
                try {
                    NetflixConfiguration netflixConf = NetflixConfiguration.getConfigInstance();
                    if (netflixConf != null) {
                        customCheckerClassName = netflixConf.getString(CUSTOM_TRACE_PROPERTY);
                        // The checker is loaded only when the property is set. If loading or
                        // instantiating fails, the RuntimeException leaves theLogger null, so
                        // every notify call does nothing.
                        if (customCheckerClassName != null) {
                    	customChecker = netflixConf.getClass(CUSTOM_TRACE_PROPERTY,
                                ICustomTraceChecker.class)
                                .newInstance();
                        }
                    } else {
                	LOG.warn("Unable to get an instance of NetflixConfiguration, custom trace checker disabled.");
                    }
                } catch (Exception e) {
                    //If the user explicitly set a property but couldn't be instantiated, 
                    //throw a runtime exception.
                    throw new RuntimeException("Unable to instantiate custom checker implementation class ("
                            + customCheckerClassName + ")", e);
                }
                // Stats are initialized before this logger is published, so no notify call can
                // reach an uninitialized stats manager through it.
                RequestStatsManager.getInstance().initialize();
                theLogger = this;
            } 
            else 
            {
                LOG.warn("BaseLogger is already initialized");
            }
        }
    }

    /**
     * Called when this is stopped.
     */
    @OverrideMustInvoke
    public void shutdown() 
    {
        synchronized (initLock) {
            if (theLogger != null) {
                // theLogger is cleared before stats shut down, so notify calls made after this
                // point find no logger.
                theLogger = null;
                RequestStatsManager.getInstance().shutdown();
            }
        }
    }

    private static BaseLogger getTheLogger() 
    {
        // Read under the lock so notify calls see the value last set by initialize or shutdown.
        synchronized (initLock) {
            return theLogger;
        }
    }

    /**
     * Fire this just before handling a request.  Failures in this logging method will result in a counter stat
     * being logged but will not otherwise be propagated as an exception.
     */
    public static void notifyBeforeRequest() 
    {
        BaseLogger logger = getTheLogger();
        try {
            if (logger != null) {
                logger.beforeRequest();
            }
        } catch (Exception e) {
            // The counter is keyed by exception message. The error is logged only when the
            // increment returns 1, and otherwise is just counted, so a repeating failure does not
            // flood the log.
            if (Counter.increment("BaseLogger error: " + e.getMessage()) == 1) {
                LOG.error(e);
            }
        }
    }

    /**
     * Fire this after processing a request.  Failures in this logging method will result in a counter stat
     * being logged but will not otherwise be propagated as an exception.
     */
    public static void notifyAfterRequest() 
    {
        BaseLogger logger = getTheLogger();
        try {
            if (logger != null) {
                logger.afterRequest();
            }
        } catch (Exception e) {
            if (Counter.increment("BaseLogger error: " + e.getMessage()) == 1) {
                LOG.error(e);
            }
        }
    }

    /**
     * Fire this when a request is throttled.  Failures in this logging method will result in a counter stat
     * being logged but will not otherwise be propagated as an exception.
     */
    public static void notifyRequestThrottled() 
    {
        BaseLogger logger = getTheLogger();
        try 
        {
            if (logger != null) 
            {
                logger.requestThrottled();
            }
        } 
        catch (Exception e) 
        {
            if (Counter.increment("BaseLogger error: " + e.getMessage()) == 1) 
            {
                LOG.error(e);
            }
        }
    }

    /**
     * Rolls the parent/call-graph, local and custom decisions fresh, independent of any rolls made
     * in beforeRequest. A trace is logged if any one of them is true.
     */
    protected void requestThrottled() 
    {
        RequestInfo info = CurrentRequestInfo.get();
        
        if (info != null) 
        {
            info.setRequestThrottled(true);

            boolean isParentOrCallGraphTraceEnabled = isParentRequestedOrCallGraphTraceEnabled(info);
            
            boolean isLocalTraceEnabled = isLocalTraceEnabled(info);
            
            boolean isCustomTraceEnabled = isCustomTraceEnabled(info);

            //A throttled request is traced if any of the trace decisions says so.
            if (isParentOrCallGraphTraceEnabled || isLocalTraceEnabled || isCustomTraceEnabled) 
            {
                logToNIWS(info);
            }
        }
    }

    /**
     * Do things before serving a request.
     */
    @OverrideMustInvoke
    protected void beforeRequest() 
    {
        RequestInfo info = CurrentRequestInfo.get();

        //If the request-info wasn't initialized, don't make log stats.
        if (info != null) 
        {
            boolean isParentRequestedOrCallGraphTraceEnabled = isParentRequestedOrCallGraphTraceEnabled(info);
            
            boolean isCustomTraceEnabled = isCustomTraceEnabled(info);
            
            /* Only ignore this request if we do not have to trace it at all.
             * Note that the check for isLocalTraceEnabled() is not done at this stage.
             * See afterRequest() for more details on when isLocalTraceEnabled()
             * comes into picture.
             */
            if (!isParentRequestedOrCallGraphTraceEnabled && !isCustomTraceEnabled) 
            {
                // Ignoring does not rule out a trace. afterRequest still logs if the local roll
                // succeeds.
                info.ignore();
            }
        }
    }
    
    /* This is the logic that is used while deciding whether a request
     * should undergo tracing or not based on the configured custom checker.
     * 
     * To find the default concrete-implementation, look for the logic
     * in beforeRequest and afterRequest methods. They are the places where 
     * we call isParentRequestedOrCallGraphTraceEnabled and isLocalTraceEnabled
     * to find out whether a request should be traced or not.
     */
    private boolean isCustomTraceEnabled(RequestInfo info) 
    {
        boolean result = false;

        if (info != null) 
        {
            // Only top-level requests consult the custom checker. Internal requests take the
            // decision from the request header.
            if (info.isToplevel())
            {
                //Only top-level requests consult the custom checker;
                //internal requests take the decision from the request header.
                if (customChecker != null && ENABLE_CUSTOM_REQUEST_TRACE.get() ) 
                {
                    HttpServletRequest request = CurrentRequest.get();
                    
                    //we need an HttpServletRequest to use the ICustomTraceChecker
                    if (request != null) 
                    {
                        CustomTraceDecision decision = customChecker.shouldRequestBeTraced(request);
                        // This result is the only way the method returns true. Internal requests
                        // return false even when the header sets the custom flag.
                        result = decision.shouldRequestBeTraced();
                        
                        if (result) 
                        {
                            // The map is iterated without a null check whenever the decision says
                            // to trace.
                            Map<String, String> logData = decision.getDataTobeLogged();
                            
                            for (java.util.Map.Entry<String, String> e: logData.entrySet()) 
                            {
                                info.setExtraInfo(e.getKey(), e.getValue());
                            }
                            
                            info.setTraceCustomFlag(true);
                        }
                    }
                }
            }
            else
            {
                String niwsCustomMapHeaderValue = CurrentRequest.getHeader("X-Netflix.request.niws.custom.map");
                
                if(niwsCustomMapHeaderValue != null)
                {
                    // The header value is copied into the extra info so it ends up in this
                    // instance's trace data map.
                    info.internalizeExtraInfo(niwsCustomMapHeaderValue);
                    info.setTraceCustomFlag(true);
                }
            }
        }

        return result;
    }

    /**
     * Do things after serving a request.
     */
    @OverrideMustInvoke
    protected void afterRequest() 
    {
        RequestInfo info = CurrentRequestInfo.get();
        
        if (info != null) 
        {
            // JMX and tracer logging run whether or not the request is ignored.
            if (ENABLE_REQUEST_STATS_JMX.get()) 
            {
               logToJMX(info);
            }
            
            if (ENABLE_REQUEST_STATS_TRACER.get()) 
            {
               logToTracers(info);
            }

            boolean isIgnored = info.isIgnored();
            /* The ignored flag reflects the parent/call-graph and custom
             * decisions made in beforeRequest(); local tracing is decided here.
             */
            boolean traceLocally = isLocalTraceEnabled(info);
            if (!isIgnored || traceLocally)
            {
                /* We will only log to NIWS if the current request is NOT ignored
                 * or is traced locally.
                 */
                logToNIWS(info);
            }
        }
    }

    /* If the n/w propagates the header or gives a call-graph-decision to this particular
     * instance, it is allowed to trace the intra-leg requests. If either of the
     * above decisions is true, this method will return true.
     */
    private boolean isParentRequestedOrCallGraphTraceEnabled(RequestInfo info) 
    {
        // True only when the parent sent the log header as exactly "true".
        boolean isTracingRequestedByParent = isHttpHeaderForTraceSet();
        
        /* Get the dice roll within the instance. If the outermost node
         * says yes, we want to generate a call-graph of the whole req-rsp  
         * cycles across n/w boundaries. 
         */
        boolean shouldCallgraphBeTraced = pickRandomPercent(REQUEST_TRACE_CALLGRAPH_PERCENT.get());

        if (shouldCallgraphBeTraced && info != null) 
        {
            info.setTraceCallGraphFlag(shouldCallgraphBeTraced);
        }
        
        /* If a request is decided to be traced, we may not have to make that decision
         * again along the other n/w hops. We have to simply do the tracing along the
         * other hops as well.
         */
        return isTracingRequestedByParent || shouldCallgraphBeTraced;
    }

    /* Get the dice roll within the instance to see if this request ought to be locally 
     * traced.
     */
    private boolean isLocalTraceEnabled(RequestInfo info) 
    {
        boolean shouldTraceLocally = pickRandomPercent(REQUEST_TRACE_LOCAL_PERCENT.get());

        if (shouldTraceLocally && info != null) 
        {
            info.setTraceLocalFlag(shouldTraceLocally);
        }

        return shouldTraceLocally;
    }

    private final boolean pickRandomPercent(int percent) 
    {
        // Math.random() is in [0,1), so the right side is in [0,100). A percent of 0 or less never
        // matches, 100 or more always matches, and 25 matches about a quarter of calls.
        return percent > 100 * Math.random();
    }

    protected void logToJMX(RequestInfo info) 
    {
        RequestStatsManager.getInstance().record(info);
    }

    protected void logToTracers(RequestInfo info) 
    {
        if (Tracer.isTracingEnabled(true) && Tracer.isAvailableForUse()) 
        {
            // Requests with no recorded total time produce no tracer entry.
            if (info.getTotalTime() > 0) 
            {
                // The millisecond value is truncated toward zero when cast to long.
                long duration = (long) RequestInfo.nanoToMillis(info.getTotalTime());
                Tracer tracer = new Tracer("Request: " + info.getName());
                tracer.startTracer(duration);
                tracer.stopAndLogTracer();
            }
        }
    }

    protected void logToNIWS(RequestInfo info) 
    {
        // makeRequestTrace is an override point for supplying a RequestTrace subclass.
        RequestTrace trace = makeRequestTrace();
        fillRequestTrace(trace, info);
        trace.logMe();
    }

    protected RequestTrace makeRequestTrace() 
    {
        return new RequestTrace();
    }

    protected void fillRequestTrace(RequestTrace trace, RequestInfo info) 
    {
        trace.setRequestDirection("in");
        trace.setIsToplevelRequest(info.isToplevel());

        // Service Info
        if (appInstance != null) 
        {
            trace.setServiceInfoServiceName(appInstance.getAppName());
            trace.setServiceInfoVersion(appInstance.getVersion());
            trace.setServiceInfoHostName(appInstance.getHostName());
            trace.setServiceInfoServerIP(appInstance.getIPAddr());
            trace.setServiceInfoAvailabilityZone(availabilityZone);
            trace.setServiceInfoInstanceID(instanceId);
        }

        // Tracking Info
        trace.setToplevelUUID(info.getToplevelRequestId());
        trace.setRequestCountry(info.getToplevelCountry());
        String geoRegionCode = CurrentRequestContext.get().get("region_code");
        if(null != geoRegionCode) 
        {
        	trace.setToplevelGeoRegionCode(geoRegionCode);
        }
        trace.setRequestECCustID(info.getToplevelCustId());

        // Request Info
        HttpServletRequest request = CurrentRequest.get();
        if (request != null) {
            // Request Info
            trace.setRequestUUID(request.getHeader("X-Netflix.request.uuid"));

            // HTTP Request Info
            String clientAppName = request.getHeader("X-Netflix.client.appid");
            if (clientAppName != null) {
                trace.setClientInfoServiceName(clientAppName);
            }
            String clientInstanceId = request.getHeader("X-Netflix.client.instid");
            if (clientInstanceId != null) {
                trace.setClientInfoInstanceID(clientInstanceId);
            }
            String clientAvailabilityZone = request.getHeader("X-Netflix.client.az");
            if (clientAvailabilityZone != null) {
                trace.setClientInfoAvailabilityZone(clientAvailabilityZone);
            }

            trace.setRequestURL(request.getRequestURL().toString());
            trace.setRequestProtocol(request.getProtocol());
            trace.setRequestAliasedPath(info.getName());
            trace.setRequestMethod(request.getMethod());
            trace.setRequestThrottled(info.isRequestThrottled());
            // The parent flag is read again from the header, so it reflects the header at fill
            // time.
            trace.setRequestTraceParentFlag(isHttpHeaderForTraceSet());
            trace.setRequestTraceCallGraphFlag(info.getTraceCallGraphFlag());
            trace.setRequestTraceCallGraphPercent(REQUEST_TRACE_CALLGRAPH_PERCENT.get());
            trace.setRequestTraceLocalFlag(info.getTraceLocalFlag());
            trace.setRequestTraceLocalPercent(REQUEST_TRACE_LOCAL_PERCENT.get());

            // Client IP, user agent, referrer, device id and customer id are recorded only for
            // top-level requests.
            if (info.isToplevel()) 
            {
                trace.setToplevelClientIP(request.getRemoteAddr());
                trace.setToplevelUserAgent(request.getHeader("User-Agent"));
                trace.setToplevelReferrerURL(request.getHeader("Referer"));
                
                RequestContext ctxt = CurrentRequestContext.get();
                if (ctxt != null) 
                {
                    String deviceId = ctxt.getDeviceId();
                    if (deviceId != null) 
                    {
                        trace.setToplevelESN(deviceId);
                    }
                }

                // Pull custId from the chain in case it was added internally
                String custId = info.getToplevelCustId();
                if (custId != null) 
                {
                    trace.setToplevelECCustID(custId);
                }
            }
        }

        // Results Info
        trace.setResultsStatusCode(info.getStatusCode());
        
        Exception e = info.getException();
        if (e != null) 
        {
            trace.setResultsException(e.toString());
            StringWriter s = new StringWriter();
            PrintWriter p = new PrintWriter(s);
            // The stack trace is captured as text because the trace holds strings.
            e.printStackTrace(p);
            trace.setResultsStacktrace(s.toString());
        }

        // Perf Info
        trace.setPerfResponseTimeMS((long) RequestInfo.nanoToMillis(info.getTotalTime()));
        trace.setPerfServiceOutSerialTimeNS(info.getSerializationTime());
        trace.setPerfServiceInDeserialTimeNS(info.getDeserializationTime());
        trace.setPerfRequestStartTimestampMS(info.getStartTimeMillis());

        //Per Request Customizable data
        trace.setExtraDataMap(info.getExtraInfo());
    }

    private boolean isHttpHeaderForTraceSet() 
    {
        boolean returnValue = false;

        String h = CurrentRequest.getHeader("X-Netflix.request.log");
        
        // The comparison is case-sensitive, so "TRUE" does not enable tracing.
        if ("true".equals(h)) 
        {
            returnValue = true;
        }
        
        return returnValue;
    }
}

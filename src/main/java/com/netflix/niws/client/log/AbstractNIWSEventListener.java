/*
 * Fills a RequestTrace around each outgoing REST call and leaves logging and extra behavior to
 * subclasses. preRequest creates or reuses the trace and stamps it with several values: the caller
 * identity from static fields read once at class load, the target host and path parsed from the
 * URL, and a request id. It then calls preRequestExt and copies extraLoggingData into the trace.
 * postResponse records the status code, calls postResponseExt and copies the extra data again. A
 * trace of any other Annotatable type only reaches the Ext hooks.
 */
package com.netflix.niws.client.log;

import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.annotations.Annotatable;
import com.netflix.niws.client.IClientResponse;
import com.netflix.niws.client.RestClient;
import com.netflix.niws.client.RestClient.Verb;
import com.netflix.server.context.CurrentRequestContext;
import com.netflix.tracing.RequestTrace;

import java.net.InetAddress;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public abstract class AbstractNIWSEventListener implements INIWSEventListener {
    
    private static final ILog LOGGER = LogManager.getLogger(AbstractNIWSEventListener.class);
    
    private static final String OUT = "out";
    private static final String NFHTTP_CLIENT = "NFHttpClient";
    private static final String HTTP = "http";
    /**
     * Caller identity fields, filled once by the static block; any that fail to load stay null and
     * are then written to every trace as null.
     */
    static String appName;
    static String hostName;
    static String ipAddress;
    static String version;
    static String zone;
    
    static{
        // Two separate try blocks let the zone still be read after a failed host lookup; within
        // this block, fields assigned before the failing call keep their values.
        try {
        	appName = ApplicationInfoManager.getInstance().getInfo().getAppName();
            hostName = ApplicationInfoManager.getInstance().getInfo().getHostName();
            version = ApplicationInfoManager.getInstance().getInfo().getVersion();
            InetAddress hostAddr = InetAddress.getByName(hostName);
            ipAddress = hostAddr.getHostAddress();
        } catch (Exception e) {
        }
        try{
        	zone = com.netflix.config.NetflixConfiguration.getConfigInstance().getString("EC2_AVAILABILITY_ZONE");
        }catch(Exception e){
        }
    }

    
    /**
     * There are three cases. A null trace gets a new RequestTrace with a GUID, which only
     * preRequestExt and the extra-data copy see, since the parameter is not handed back. A
     * RequestTrace is filled in place. Any other Annotatable only reaches preRequestExt and skips
     * the extra-data copy.
     */
    @Override
    public void preRequest(RestClient client, Verb verb, String url, Map<String, Object> extraLoggingData, Annotatable requestTrace, Object requestEntity) {
        RequestTrace aRequestTrace = null;
        if(requestTrace == null){
            aRequestTrace = new RequestTrace();
            requestTrace = aRequestTrace;
            aRequestTrace.setRequestUUID(NIWSRequestGUID.getGUID());
        }else if( requestTrace instanceof RequestTrace  ){
            aRequestTrace = (RequestTrace)requestTrace;
        }else{
            preRequestExt(client, verb, url, extraLoggingData, requestTrace, requestEntity);
            return;
        }

        // top-level request id of the calling context
        if(aRequestTrace.getRequestToplevelUUID() == null){
            // Only runs when the trace has no top-level id, so one set earlier is kept.
            String toplevelReqId = CurrentRequestContext.get().getRequestId();
            if( toplevelReqId != null){
                aRequestTrace.setRequestToplevelUUID(toplevelReqId );
            }
        }

        //client service info
        aRequestTrace.setClientInfoServiceName(appName);
        aRequestTrace.setClientInfoHostName(hostName);
        aRequestTrace.setClientInfoServerIP(ipAddress);
        aRequestTrace.setClientInfoVersion(version);
        aRequestTrace.setClientInfoAvailabilityZone(zone);

        //target service info
        aRequestTrace.setServiceInfoServiceName(client.getAppId());
        aRequestTrace.setServiceInfoHostName(getServiceHostAndPort(url));

        // the request unique uid
        if(aRequestTrace.getRequestUUID() == null){
            // Only fills an id when none is set; traces from the null branch already carry one.
            String requestId = NIWSRequestGUID.getGUID();
            if(requestId != null){
                aRequestTrace.setRequestUUID(requestId );
            }
        }

        //request service info

        aRequestTrace.setRequestURL(url);
        aRequestTrace.setRequestProtocol(HTTP);
        String path = getRequestPath(url);
        aRequestTrace.setRequestPath(path );
        aRequestTrace.setRequestMethod(verb.name());
        aRequestTrace.setRequestUserAgent(NFHTTP_CLIENT);
        aRequestTrace.setRequestDirection(OUT);

        // The extra data is copied after this hook, so entries the hook adds to extraLoggingData
        // are recorded too.
        preRequestExt(client, verb, url, extraLoggingData, requestTrace, requestEntity);
        processExtraData(extraLoggingData, aRequestTrace);
    }

    private String getRequestPath(String url) {
        //http://myService/v1/loadbalancers/1/vip/1
        String path = url;
        if( path.contains("://")){
            path = path.substring(url.indexOf("://")+"://".length());
        }
        try{
            int end = path.contains("?")?path.indexOf("?"):path.length();
            path=path.subSequence(
                    Math.min(getServiceHostAndPort(path).length()+1, end),
                    end).toString();
        }catch(Exception e){
        }
        return path;
    }

    private String getServiceHostAndPort(String url) {
        String serviceHost = url;
        if(serviceHost.startsWith("https://")){
            serviceHost = serviceHost.substring(serviceHost.indexOf("https://")+"https://".length());
        }else if(serviceHost.startsWith("http://")){
            serviceHost = serviceHost.substring(serviceHost.indexOf("http://")+"http://".length());
        }
        if(serviceHost.contains("/")){
            serviceHost = serviceHost.substring(0,serviceHost.indexOf("/"));
        }
        return serviceHost;
    }

    /**
     * Unlike preRequest, a null trace here gets a random UUID rather than a GUID. A
     * non-RequestTrace Annotatable leaves aRequestTrace null, so the status and extra data are
     * skipped but postResponseExt still runs. A null response sets no status.
     */
    @Override
    public void postResponse(RestClient client,
                             Verb verb,
                             String url,
                             Map<String, Object> extraLoggingData,
                             Annotatable requestTraceParam,
                             IClientResponse response) {
        RequestTrace aRequestTrace = null;
        Annotatable requestTrace = requestTraceParam;

        if(requestTrace == null){
            aRequestTrace = new RequestTrace();
            requestTrace = aRequestTrace;
            aRequestTrace.setRequestUUID(UUID.randomUUID().toString());
        }else if( requestTrace instanceof RequestTrace  ){
            aRequestTrace = (RequestTrace)requestTrace;
        }

        if(response != null && aRequestTrace != null) {
            aRequestTrace.setResultsStatusCode( response.getStatus() );
        }
        postResponseExt(client, verb, url, extraLoggingData, requestTrace, response);
        processExtraData(extraLoggingData, aRequestTrace);
    }

    /**
     * keySet is read before the null check, so extraDataMap must be non-null even when no
     * RequestTrace is present; every entry is copied by key.
     */
    private void processExtraData(Map<String, Object> extraDataMap, RequestTrace requestTrace){
        Set<String> keys = extraDataMap.keySet();
            if(requestTrace != null){
            for(String k : keys){
                requestTrace.setData(k,extraDataMap.get(k));
            }
        }
    }


    @Override
    public abstract boolean shouldEnableLoggingForRequest();

    @Override
    public abstract void preRequestExt(RestClient client, Verb verb, String url, Map<String, Object> extraLoggingData, Annotatable requestTrace, Object requestEntity);

    @Override
    public abstract void postResponseExt(RestClient client, Verb verb, String url, Map<String, Object> extraLoggingData, Annotatable requestTrace, IClientResponse response);
    @Override
    public abstract void log(Annotatable nLogEvent);


}

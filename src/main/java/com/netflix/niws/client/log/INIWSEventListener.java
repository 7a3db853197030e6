package com.netflix.niws.client.log;

import com.netflix.logging.annotations.Annotatable;
import com.netflix.niws.client.IClientResponse;
import com.netflix.niws.client.RestClient;
import com.netflix.niws.client.RestClient.Verb;

import java.util.Map;

/**
 * Interface NIWS will call before executing client calls The Implementations can
 * generate and log extra data before and after execution.
 * 
 */
public interface INIWSEventListener {

    /**
     * Decides whether logging is enabled for the current request.
     * 
     * @return whether or not the request should be logged
     */
    public boolean shouldEnableLoggingForRequest();

    /**
     * Analysis to prepare logging data for execution
     */
    public void preRequest(RestClient client, Verb verb, String url, Map<String, Object> extraLoggingData, Annotatable requestTrace, Object requestEntity);
    
    /**
     * Extension hook. AbstractNIWSEventListener calls it from preRequest after filling the base
     * trace fields and before copying extraLoggingData.
     */
    public void preRequestExt(RestClient client, Verb verb, String url, Map<String, Object> extraLoggingData, Annotatable requestTrace, Object requestEntity);
    
    /**
     * 
     * Post Execution call. Adds extra data to logging event
     * 
     * @param client - The http client
     * @param verb - the request verb
     * @param url - request url
     * @param extraLoggingData - Extra data like status code, POST headers
     * @param requestTrace - logging event
     * @param nfHttpResponse - response object
     */
    public void postResponse(RestClient client, Verb verb, String url, Map<String, Object> extraLoggingData, Annotatable requestTrace, IClientResponse nfHttpResponse);
    
    /**
     * Extension hook. AbstractNIWSEventListener calls it from postResponse after setting the
     * status code and before copying extraLoggingData.
     */
    public void postResponseExt(RestClient client, Verb verb, String url, Map<String, Object> extraLoggingData, Annotatable requestTrace, IClientResponse nfHttpResponse);
    
    /**
     * Logs the logging event.
     * 
     * @param requestTrace - a logging event created via preRequest()
     */
    public void log(Annotatable requestTrace);

    
    
}

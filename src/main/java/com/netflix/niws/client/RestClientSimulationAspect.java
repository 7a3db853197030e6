/*
 * Injects simulated failures and delays into RestClient requests according to per-client
 * simulation properties. getAction looks up a SimulationAction from the prefix
 * "<client>.niws.client.sim" and the request URI. handleAction then runs the real request through
 * the supplied command, returns a made-up response code, or sleeps and throws a connect or
 * read-timeout exception. Normal and delayed responses are padded with sleep so the call takes at
 * least the configured number of milliseconds.
 */
package com.netflix.niws.client;

import com.netflix.logging.Counter;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.niws.client.jerseyimpl.BaseClientResponse;
import com.netflix.simulation.SimulationAction;
import com.sun.jersey.core.header.InBoundHeaders;

import java.io.ByteArrayInputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.concurrent.TimeUnit;

/**
 * Simulates different failures for {@link com.netflix.niws.client.RestClient} requests
 * as configured.
 */
public class RestClientSimulationAspect {
    private static final String COUNTER_PREFIX = "SIMULATED:RESTCLIENT:";
    public static final String DOT_PREFIXED_NIWS_PROPERTY_IDENTIFIER = ".niws.client.sim";
    public static final ILog LOG = LogManager.getLogger(RestClientSimulationAspect.class);

    static SimulationAction getAction(String restClientName, URI uri) {
        // A null name or URI yields NORMAL_RESPONSE with 0, so handleAction runs the request with
        // no padding.
        if (uri == null || restClientName == null) {
            LOG.warn((uri == null? "URI" : "Rest client name") + " is null, simulation will not be carried out");
            return new SimulationAction(0, SimulationAction.Type.NORMAL_RESPONSE);
        }
        return SimulationAction.getAction(getPropertyPrefix(restClientName), uri.toString());
    }
    
    public static String getPropertyPrefix(String clientName) {        
        // For example, client "search" gives the prefix "search.niws.client.sim".
        return clientName + DOT_PREFIXED_NIWS_PROPERTY_IDENTIFIER;
    }
    
    
    /**
     * Wraps the real request so handleAction can run it once or not at all, and can match its
     * verb.
     */
    static interface INormalExecutionCommand {
        IClientResponse execute() throws NIWSClientException;
        RestClient.Verb getVerb();
    } 
    
    static IClientResponse handleAction(INormalExecutionCommand normalExecCmd, SimulationAction action, String uri) throws NIWSClientException{
         
        SimulationAction.Verb targetVerb = action.getVerb();
        // A null or ANY_VERB target applies to every verb; otherwise a mismatched verb runs
        // normally and bumps no counter, while a command whose verb is null is still simulated.
        if (targetVerb != null && targetVerb != SimulationAction.Verb.ANY_VERB) {
            RestClient.Verb verb = normalExecCmd.getVerb();
            if (verb != null && !verb.toString().equalsIgnoreCase(targetVerb.toString())) {
                // No simulation
                return normalExecCmd.execute();
            }
            
        }

        int minDuration = 0;
        if (action.getType() != SimulationAction.Type.NORMAL_RESPONSE) {
            // The prefix already ends in a colon, so the counter name looks like
            // "SIMULATED:RESTCLIENT::READ_TIMEOUT:2000".
            Counter.increment(COUNTER_PREFIX + ":" + action.getType().name() + ":" + action.getValue());
            LOG.warn("Simulating " + action.getType().name() + " for uri:" + uri );
        }
        switch (action.getType()) {
        case RESPONSE_CODE:
            // The action value becomes the status code, with empty headers and an empty body; the
            // real request is never executed.
            return new NFClientResponse(new BaseClientResponse(action.getValue(), new InBoundHeaders(), new ByteArrayInputStream(new byte[0]), null));
        case CONNECT_TIMEOUT:
            try {
                // Sleeps for the action value and then throws without executing; an interrupt cuts
                // the sleep short, restores the flag and still throws.
                TimeUnit.MILLISECONDS.sleep(action.getValue());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            throw new NIWSClientException(NIWSClientException.ErrorType.CONNECT_EXCEPTION, "Unable to execute RestClient request for URI:" + uri, new ConnectException(""));
        case READ_TIMEOUT:
            try {
                TimeUnit.MILLISECONDS.sleep(action.getValue());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            throw new NIWSClientException(NIWSClientException.ErrorType.READ_TIMEOUT_EXCEPTION, "Unable to execute RestClient request for URI:" + uri, new SocketTimeoutException("Read timed out"));
        // Both cases make the action value a minimum duration; any other type runs the request
        // with a minimum of 0.
        case DELAYED_RESPONSE:
        case NORMAL_RESPONSE:
            minDuration = action.getValue();
        };
        long start = System.currentTimeMillis();
        IClientResponse resp = normalExecCmd.execute();
        long end = System.currentTimeMillis();
        int duration = (int) (end - start);
        // For example, with a minimum of 500 and a request taking 120 ms, the code sleeps 380; at
        // 700 it does not sleep. An exception from execute propagates without padding.
        int remaining = minDuration - duration;
        if (remaining > 0)  {
            try {
                TimeUnit.MILLISECONDS.sleep(remaining);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return resp;
    }
}

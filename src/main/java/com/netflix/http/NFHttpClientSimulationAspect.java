/*
 * Chooses and applies simulated faults for HTTP calls. getAction looks up a SimulationAction from
 * the client name plus ".nfhttp.client.sim" and the request URI. handleAction then returns a
 * configured status code, sleeps and throws a connect or read timeout, or runs the real request
 * through INormalExecutionCommand and pads it to a minimum duration. Any action other than a
 * normal response bumps a counter and logs a warning.
 */
package com.netflix.http;

import com.netflix.logging.Counter;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.simulation.SimulationAction;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class NFHttpClientSimulationAspect {
    private static final String COUNTER_PREFIX = "SIMULATED:NFHTTPCLIENT:";

    public static final String DOT_PREFIXED_NFHTTP_PROPERTY_IDENTIFIER = ".nfhttp.client.sim";
    public static final ILog LOG = LogManager.getLogger(NFHttpClientSimulationAspect.class);

    /**
     * Falls back to a normal response with 0 ms delay when the name or method is null, the URI is
     * null, or the URI cannot be read.
     */
    static SimulationAction getAction(String nfhttpClientName, HttpMethod method) {
        if (nfhttpClientName != null && method != null) {
            try {
                URI uri = method.getURI();
                if (uri != null) {
                    return SimulationAction.getAction(getPropertyPrefix(nfhttpClientName), uri.toString());
                }
            } catch (URIException ie) {
                LOG.warn("Exception while determining whether to simulate, simulation will not be performed", ie);
            }
        }
        // Also runs after a URIException, logging a second warning that names the URI even though
        // it was not null.
        LOG.warn(((nfhttpClientName == null) ? "nfhttpclient name " : "URI ") + "is null or not well formed, simulation will not be performed");
        return new SimulationAction(0, SimulationAction.Type.NORMAL_RESPONSE);
    }

    public static String getPropertyPrefix(String clientName) {
        return clientName + DOT_PREFIXED_NFHTTP_PROPERTY_IDENTIFIER;
    }

    /**
     * Take the appropriate action given the type. Return the configured response code for the
     * response code type, throw an exception for timeouts, and otherwise execute the command,
     * waiting at least the configured number of milliseconds before returning.
     */
    static int handleAction(INormalExecutionCommand command, SimulationAction action, String uri) throws IOException, HttpException {
        SimulationAction.Verb targetVerb = action.getVerb();
        // An action tied to a verb applies only if the command's verb matches ignoring case; a
        // null command verb is still simulated.
        if (targetVerb == null || targetVerb == SimulationAction.Verb.ANY_VERB) {
            // Cool, no verb specified--carry on with the simulation action
        } else {
            String verb = command.getVerb();
            if (verb != null && verb.equalsIgnoreCase(targetVerb.toString()) == false) {
                return command.execute();
            }
        }

        int minDuration = 0;
        if (action.getType() != SimulationAction.Type.NORMAL_RESPONSE) {
            // COUNTER_PREFIX already ends in a colon, so keys come out like
            // "SIMULATED:NFHTTPCLIENT::RESPONSE_CODE:503".
            Counter.increment(COUNTER_PREFIX + ":" + action.getType().name() + ":" + action.getValue());
            LOG.warn("Simulating " + action.getType().name() + " for uri:" + uri);
        }
        switch(action.getType()) {
        case RESPONSE_CODE:
            // The real request is never sent; the configured value is returned as the status code.
            return action.getValue();
        case CONNECT_TIMEOUT:
            try {
                TimeUnit.MILLISECONDS.sleep(action.getValue());
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the timeout exception is still thrown below.
                Thread.currentThread().interrupt();
            }
            throw new ConnectException("");
        case READ_TIMEOUT:
            try {
                TimeUnit.MILLISECONDS.sleep(action.getValue());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            throw new SocketTimeoutException("Read timed out");
        case DELAYED_RESPONSE: // fall through
        case NORMAL_RESPONSE:
            // Both types use the value as a minimum total duration rather than extra delay.
            minDuration = action.getValue();
            break;
        default:
            // do nothing, will result in normal response
        }
        // Execute normally, then pad up to the minimum duration
        long start = System.currentTimeMillis();
        int resp = command.execute();
        long end = System.currentTimeMillis();
        int duration = (int) (end - start);
        // With minDuration 500 and an execution of 120 ms, it sleeps 380 ms; a slower execution
        // gets no padding.
        int remaining = minDuration - duration;
        if (remaining > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(remaining);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return resp;
    }


    /**
     * Wraps the real request so handleAction can run it, or skip it, and check its HTTP verb.
     */
    interface INormalExecutionCommand {
        int execute() throws IOException, HttpException;
        String getVerb();
    }
}

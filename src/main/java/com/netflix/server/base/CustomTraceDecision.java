package com.netflix.server.base;

import java.util.Map;

/**
 * This class has the API to decide whether a given instance
 * of the incoming request should be traced for logging.  It
 * also has the API to decide to log custom data from the request(context)
 */
public abstract class CustomTraceDecision
{
    /**
     * This method is used to decide whether a specific instance(or type)
     * of a request should be traced.
     *
     * @return true to trace, else false
     */
    public abstract boolean shouldRequestBeTraced();

    /**
     * This method is used to decide the data to be logged.
     *
     * @return map of key-value pairs to be logged at the end of a request
     */
    public abstract Map<String, String> getDataTobeLogged();
}

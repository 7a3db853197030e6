/*
 * Names the request outcomes counted, including two kinds of default answer.
 */
package com.netflix.geoclient.dao.pipeline;

public enum CounterTypes {
    REQUEST_SENT,
    SUCCESSFUL_RESPONSE,
    EXCEPTION,
    CLIENT_DEFAULT_ANSWER,
    FACILITATOR_DEFAULT_ANSWER,
}

package com.netflix.client;

/**
 * A response of a client call, handed to the {@link ClientExecutionEventListener}s.
 */
public interface IResponse {
}

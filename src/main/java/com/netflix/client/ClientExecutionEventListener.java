package com.netflix.client;

/**
 * Implementations can be used as Client execution event callback with {@link LoadBalancerExecutor}.
 * There will be events for executing request to both external client and targeted instances, with
 * event for either final success or final failure.
 */
public interface ClientExecutionEventListener<T extends ClientRequest, R extends IResponse> {

    /**
     * Event called before the request is executed against a REST client 
     * @param request {@link ClientRequest} to be executed.
     */
    void executionStarting(T request, ClientExecuteContext context);
    
    /**
     * Event called when the final response is received from the REST client. The client may perform retry on this response 
     * if needed 
     */
    void onFinalResponseReceived(T request, R response, ClientExecuteContext context);
    
    /**
     * Event called when an exception is thrown from the execution code, with the final result   
     */
    void onFinalException(T request, Throwable e, ClientExecuteContext context);
    
    /**
     * Event called before the request is executed against a target instance
     */
    void executionStartingOnServer(T request, ClientExecuteContext context);
    
    /**
     * Event called when an exception is thrown from the execution code. 
     * @param request
     * @param e
     */
    void onException(T request, Throwable e, ClientExecuteContext context);
}

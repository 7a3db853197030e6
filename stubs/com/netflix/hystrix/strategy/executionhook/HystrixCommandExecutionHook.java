/*
 * Stand-in for the outside circuit-breaker library's execution hook: callbacks at each step of a
 * command's execution. Every method does nothing and hands its input back.
 */
package com.netflix.hystrix.strategy.executionhook;

import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.exception.HystrixRuntimeException;

public abstract class HystrixCommandExecutionHook {

    public <T> void onStart(HystrixCommand<T> commandInstance) {
    }

    public <T> void onThreadStart(HystrixCommand<T> commandInstance) {
    }

    public <T> void onThreadComplete(HystrixCommand<T> commandInstance) {
    }

    public <T> void onRunStart(HystrixCommand<T> commandInstance) {
    }

    public <T> T onRunSuccess(HystrixCommand<T> commandInstance, T response) {
        return response;
    }

    public <T> Exception onRunError(HystrixCommand<T> commandInstance, Exception e) {
        return e;
    }

    public <T> void onFallbackStart(HystrixCommand<T> commandInstance) {
    }

    public <T> T onFallbackSuccess(HystrixCommand<T> commandInstance, T fallbackResponse) {
        return fallbackResponse;
    }

    public <T> Exception onFallbackError(HystrixCommand<T> commandInstance, Exception e) {
        return e;
    }

    public <T> T onComplete(HystrixCommand<T> commandInstance, T response) {
        return response;
    }

    public <T> Exception onError(HystrixCommand<T> commandInstance, HystrixRuntimeException.FailureType failureType, Exception e) {
        return e;
    }
}

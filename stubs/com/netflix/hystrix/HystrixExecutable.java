/*
 * Stand-in for the outside circuit-breaker library's executable: the ways a command or collapser
 * can be run.
 */
package com.netflix.hystrix;

import java.util.concurrent.Future;

import rx.Observable;

public interface HystrixExecutable<R> {

    R execute();

    Future<R> queue();

    Observable<R> observe();

    void fireAndForget();
}

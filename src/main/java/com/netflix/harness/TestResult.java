/*
 * Pairs a test's returned value with how long it took, readable in any time unit.
 */
package com.netflix.harness;

import java.util.concurrent.TimeUnit;

public interface TestResult<T>
{
    T getResult();
    long getTime(TimeUnit timeUnit);
}

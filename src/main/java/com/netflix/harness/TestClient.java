/*
 * Launches one test request per start call and returns a future of its timed result; close
 * declares no IOException.
 */
package com.netflix.harness;

import java.io.Closeable;
import java.util.concurrent.Future;

public interface TestClient<R> extends Closeable
{
    public Future<? extends TestResult<R>>  start() throws Exception;

    @Override
    public void close();
}

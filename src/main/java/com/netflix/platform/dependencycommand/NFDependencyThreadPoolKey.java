/*
 * Lets these keys be passed wherever Hystrix expects a thread pool key.
 */
package com.netflix.platform.dependencycommand;

import com.netflix.hystrix.HystrixThreadPoolKey;

public interface NFDependencyThreadPoolKey extends HystrixThreadPoolKey {
}

/*
 * Adds no members; it only ties this package's executables to HystrixExecutable.
 */
package com.netflix.platform.dependencycommand;

import com.netflix.hystrix.HystrixExecutable;

public interface NFDependencyExecutable<K> extends HystrixExecutable<K> {

}

/*
 * Lets a dependency owner be used wherever Hystrix expects a command group key.
 */
package com.netflix.platform.dependencycommand;

import com.netflix.hystrix.HystrixCommandGroupKey;

public interface NFDependencyOwner extends HystrixCommandGroupKey {

}

/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.netflix.platform.dependencycommand;

public class NFDependencyExecutorDefaultStrategy {
}

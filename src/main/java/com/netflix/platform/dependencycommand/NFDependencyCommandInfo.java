/*
 * Annotation that records, for a dependency command, its details, its fallback style and its
 * customer impact. CLASS retention keeps these values in the class file, but they cannot be read
 * by reflection at runtime.
 */
package com.netflix.platform.dependencycommand;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface NFDependencyCommandInfo
{
    String commandDetails();

    FallbackStyle fallbackStyle();

    String fallbackDetails();

    CustomerImpact customerImpact();

    static enum FallbackStyle
    {
        DefaultStub, LocalCache, RemoteCache, EventualConsistency, Empty, FailFast, NotProvided;
    }

    static enum CustomerImpact
    {
        Insignificant, Annoyed, Dissatisfied, ServiceDisruption;
    }

}

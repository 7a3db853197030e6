/*
 * Stand-in for the outside servo @Monitor annotation: marks a field or getter whose value
 * Monitors.registerObject (and com.netflix.monitoring.MonitorRegistry) publish.
 */
package com.netflix.servo.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface Monitor {
    String name();

    DataSourceType type() default DataSourceType.GAUGE;

    String description() default "";
}

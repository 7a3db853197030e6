package com.netflix.monitoring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Put this on a field to add properties to the metric name. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface MonitorId {}

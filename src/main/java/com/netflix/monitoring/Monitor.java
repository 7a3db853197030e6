package com.netflix.monitoring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a field or method whose value is exported as a metric. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface Monitor {
  /** Name of the data source. */
  String dataSourceName();

  /** Additional description for the metric. */
  String description() default "";

  /** The type of metric represented. */
  DataSourceType type() default DataSourceType.GAUGE;

  /** The minimum value expecting to be seen. */
  String min() default "";

  /** The maximum value expecting to be seen. */
  String max() default "";

  /** An expected value. */
  String expectedValue() default "";
}

package com.netflix.niws;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the {@link IPayloadObjectConverter} class that reads and writes a payload type, or the
 * payload of a resource method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface PayloadConverter {
    String value();
}

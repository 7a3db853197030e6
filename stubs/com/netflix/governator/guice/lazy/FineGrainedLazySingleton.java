/*
 * Stand-in for the outside governator @FineGrainedLazySingleton: like @LazySingleton, a Guice
 * scope annotation for a class made once, when first asked for.
 */
package com.netflix.governator.guice.lazy;

import com.google.inject.ScopeAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@ScopeAnnotation
public @interface FineGrainedLazySingleton {
}

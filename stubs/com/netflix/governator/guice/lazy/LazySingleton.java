/*
 * Stand-in for the outside governator @LazySingleton: a Guice scope annotation; the class is made
 * once, when first asked for. Bound to Guice's singleton scope by LifecycleInjectorBuilder.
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
public @interface LazySingleton {
}

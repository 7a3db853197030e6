/*
 * Stand-in for the outside dependency-injection library's AutoBindSingleton: marks a class that
 * the classpath scan finds and binds as a singleton.
 */
package com.netflix.governator.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AutoBindSingleton {
}

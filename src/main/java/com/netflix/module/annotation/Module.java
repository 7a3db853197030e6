package com.netflix.module.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The @Module annotation is used to mark modules.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface Module
{
    // Types this module depends on
    public Class<?>[] dependsOn() default { void.class };

    // Alternative name for the module
    public String alias() default "";
}

package com.netflix.aws.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field stored as a SimpleDB attribute; "DEFAULT" names it after the field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SimpleDBAttribute {
    String name() default "DEFAULT";

    boolean isTransient() default false;
}

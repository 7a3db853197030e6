package com.netflix.logging.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
* An annotation to describe a column in the store - can be used on any fields
*
*
*/
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface StaticColumn {
   /**
    * The column name for the annotated field, readable at runtime through reflection.
    */
   String value();
}

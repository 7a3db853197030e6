package com.netflix.logging.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
* An annotation to describe a column in the store - can be used on any method that takes no parameters
*
*/
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
   /**
    * The column name, read at runtime from the annotated no-argument method.
    */
   String value();
}

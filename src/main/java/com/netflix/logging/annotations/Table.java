package com.netflix.logging.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
* An annotation to describe a table name to store events - should be used at a class level to describe the
* event - will have to implement {@link Annotatable}
* @deprecated
*/
@Deprecated
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    /**
     * Deprecated. The table name for events of the annotated class, which should implement
     * Annotatable.
     */
    String value();
}

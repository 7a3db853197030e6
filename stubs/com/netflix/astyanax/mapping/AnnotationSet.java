/*
 * Stand-in for the Cassandra client library (com.netflix.astyanax): the annotations that map a bean's id and columns.
 */
package com.netflix.astyanax.mapping;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

public interface AnnotationSet<ID extends Annotation, COLUMN extends Annotation> {
    Class<ID> getIdAnnotation();

    Class<COLUMN> getColumnAnnotation();

    String getIdName(Field field, ID annotation);

    String getColumnName(Field field, COLUMN annotation);
}

/*
 * Stand-in for the outside dependency-injection library's ClasspathScanner: finds the classes of
 * some packages that carry some annotations, through the Reflections library.
 */
package com.netflix.governator.lifecycle;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.reflections.Reflections;

public class ClasspathScanner {

    private final Set<Class<?>> classes = new LinkedHashSet<Class<?>>();

    public ClasspathScanner(Collection<String> basePackages, Collection<Class<? extends Annotation>> annotations) {
        if (basePackages.isEmpty()) {
            return;
        }
        Reflections reflections = new Reflections(basePackages.toArray());
        for (Class<? extends Annotation> annotation : annotations) {
            classes.addAll(reflections.getTypesAnnotatedWith(annotation, true));
        }
    }

    public Set<Class<?>> getClasses() {
        return classes;
    }
}

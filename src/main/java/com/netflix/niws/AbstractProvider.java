package com.netflix.niws;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

/**
 * A JAX-RS reader and writer of one payload type, the type argument of the subclass.
 */
public abstract class AbstractProvider<T> implements MessageBodyReader<T>, MessageBodyWriter<T> {

    /**
     * The type this provider reads and writes.
     */
    protected Class<?> supportedClass() {
        Type t = getClass().getGenericSuperclass();
        while (!(t instanceof ParameterizedType) && t instanceof Class && t != Object.class) {
            t = ((Class<?>) t).getGenericSuperclass();
        }
        if (t instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
            if (arg instanceof Class) {
                return (Class<?>) arg;
            }
        }
        return Object.class;
    }
}

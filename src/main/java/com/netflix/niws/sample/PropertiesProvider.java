/*
 * JAX-RS body reader and writer for text/plain. It turns an entity into a Properties object with
 * Properties.load and writes one back with Properties.store. The runtime first asks isReadable or
 * isWriteable whether this provider applies, then calls readFrom, or getSize and writeTo.
 */
package com.netflix.niws.sample;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Properties;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * Reads and writes java.util.Properties as text/plain in the properties file format, for
 * {@link JerseySample}'s resource and client (registered for clients in META-INF/services).
 */
@Provider
@Produces("text/plain")
@Consumes("text/plain")
public class PropertiesProvider implements MessageBodyReader<Properties>, MessageBodyWriter<Properties> {

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Only exactly Properties is accepted, since readFrom always creates a plain Properties
        // and never a subclass.
        return type == Properties.class;
    }

    @Override
    public Properties readFrom(Class<Properties> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
        Properties p = new Properties();
        // load(InputStream) reads the body as ISO 8859-1 with escapes, whatever charset the
        // request declares.
        p.load(entityStream);
        return p;
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Any subclass of Properties is accepted, since store works for all of them.
        return Properties.class.isAssignableFrom(type);
    }

    @Override
    public long getSize(Properties p, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // -1 tells the runtime the length is not known before writing.
        return -1;
    }

    @Override
    public void writeTo(Properties p, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
        // With a null comment, store writes only its date comment line before the entries.
        p.store(entityStream, null);
    }
}

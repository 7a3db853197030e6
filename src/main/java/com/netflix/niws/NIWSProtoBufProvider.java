/*
 * Lets JAX-RS read and write protocol buffer messages of any generated type, in the message's
 * standard binary form with no length prefix. Reading goes through the concrete class's static
 * parseFrom, because the Message interface has no way to build an instance.
 */
package com.netflix.niws;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

import com.google.protobuf.Message;

/**
 * Reads and writes protocol buffer messages as application/x-protobuf.
 */
@Provider
@Produces("application/x-protobuf")
@Consumes("application/x-protobuf")
public class NIWSProtoBufProvider extends AbstractProvider<Message> {

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return Message.class.isAssignableFrom(type);
    }

    @Override
    public Message readFrom(Class<Message> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
        try {
            // The Message interface itself, or any class without a static parseFrom(InputStream),
            // fails here and surfaces as an IOException. The message is read to the end of the
            // stream.
            Method parseFrom = type.getMethod("parseFrom", InputStream.class);
            return (Message) parseFrom.invoke(null, entityStream);
        } catch (Exception e) {
            throw new IOException("Unable to read a " + type.getName() + " from the protobuf entity", e);
        }
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return Message.class.isAssignableFrom(type);
    }

    @Override
    public long getSize(Message m, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // This is the exact byte count that writeTo sends, so JAX-RS can set the content length.
        return m.getSerializedSize();
    }

    @Override
    public void writeTo(Message m, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
        m.writeTo(entityStream);
    }
}

/*
 * Bridges JAX-RS and pluggable payload converters for every media type. Both readFrom and writeTo
 * choose a converter class name through converterName and get a cached instance from getConverter.
 * They hand it the stream, the payload type and the media type with its parameters removed. On
 * write, the chosen name is also added to the headers unless already present, so the peer picks
 * the same converter.
 */
package com.netflix.niws;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * Reads and writes {@link IPayload}s with the converter a payload names: by the
 * {@link PayloadConverter} annotation of the resource method or of the payload type, or by the
 * x-netflix-niws-payloadconverter header; a payload that names none goes by
 * {@link XStreamPayloadConverter}, as its XStream aliases imply. A writer sends the converter's
 * name in that header, so the reader at the other end uses the same converter.
 */
@Provider
@Produces("*/*")
@Consumes("*/*")
public class NIWSProvider implements MessageBodyReader<IPayload>, MessageBodyWriter<IPayload> {

    public static final String PAYLOAD_CONVERTER_HEADER = "x-netflix-niws-payloadconverter";

    /**
     * One converter per class name, created on first use and then shared by all threads, so a
     * single instance serves concurrent requests.
     */
    private static final Map<String, IPayloadObjectConverter> converters = new ConcurrentHashMap<String, IPayloadObjectConverter>();

    static IPayloadObjectConverter getConverter(String className) throws IOException {
        IPayloadObjectConverter converter = converters.get(className);
        if (converter == null) {
            try {
                // Loads through this class's class loader without running static initializers yet;
                // newInstance below needs a public no-argument constructor.
                Class<?> clazz = Class.forName(className, false, NIWSProvider.class.getClassLoader());
                // This IOException is caught below, so the caller sees it as the cause of the
                // "Unable to instantiate" IOException.
                if (!IPayloadObjectConverter.class.isAssignableFrom(clazz)) {
                    throw new IOException("Not a payload converter: " + className);
                }
                converter = (IPayloadObjectConverter) clazz.newInstance();
            } catch (Exception e) {
                throw new IOException("Unable to instantiate the payload converter " + className, e);
            }
            // Only a successful instance is cached, so a bad name fails again on every call.
            converters.put(className, converter);
        }
        return converter;
    }

    private static String converterName(Class<?> type, Annotation[] annotations, MultivaluedMap<String, ?> headers) {
        // Choice order is an annotation on the resource method, then one on the payload type, then
        // the header, then the XStream default. Example: with no annotations and a header whose
        // first value names a converter class, that class is chosen.
        if (annotations != null) {
            for (Annotation a : annotations) {
                if (a instanceof PayloadConverter) {
                    return ((PayloadConverter) a).value();
                }
            }
        }
        PayloadConverter onType = type.getAnnotation(PayloadConverter.class);
        if (onType != null) {
            return onType.value();
        }
        if (headers != null) {
            // Header names match ignoring case, only the first value counts, and a header with an
            // empty value list is skipped.
            for (Map.Entry<String, ? extends java.util.List<?>> e : headers.entrySet()) {
                if (PAYLOAD_CONVERTER_HEADER.equalsIgnoreCase(e.getKey()) && !e.getValue().isEmpty()) {
                    return String.valueOf(e.getValue().get(0));
                }
            }
        }
        return XStreamPayloadConverter.class.getName();
    }

    private static String contentType(MediaType mediaType) {
        // Drops parameters, so application/xml; charset=UTF-8 becomes application/xml; a null
        // media type gives null.
        return mediaType == null ? null : mediaType.getType() + "/" + mediaType.getSubtype();
    }

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return IPayload.class.isAssignableFrom(type);
    }

    @SuppressWarnings("unchecked")
    @Override
    public IPayload readFrom(Class<IPayload> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException {
        String name = converterName(type, annotations, httpHeaders);
        return getConverter(name).read(entityStream, type, contentType(mediaType));
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return IPayload.class.isAssignableFrom(type);
    }

    @Override
    public long getSize(IPayload t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // -1 leaves the length unknown, as the size is known only after the converter has written.
        return -1;
    }

    @Override
    public void writeTo(IPayload t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
        // Outgoing headers are consulted too, so a header the caller already set picks the
        // converter when no annotation does.
        String name = converterName(type, annotations, httpHeaders);
        // An existing header is kept as it is; this check uses the exact header name.
        if (!httpHeaders.containsKey(PAYLOAD_CONVERTER_HEADER)) {
            httpHeaders.putSingle(PAYLOAD_CONVERTER_HEADER, name);
        }
        getConverter(name).write(t, entityStream, contentType(mediaType));
    }
}

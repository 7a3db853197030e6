/*
 * Converts payloads to and from JSON with Jackson, accepting only the application/json content
 * type and timing each read and write with a Tracer.
 */
package com.netflix.niws;

import com.netflix.logging.Tracer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 
 * This is an implementation of the IPayloadObjectConverter using the Jackson
 * json parser
 * 
 *
 */
public class JacksonPayloadConverter implements IPayloadObjectConverter {

	private static final String PLATFORM_NIWS_JACKSON_JSON_MARSHALL = "PLATFORM:NIWS:JACKSON_JSON:MARSHALL";
	private static final String PLATFORM_NIWS_JACKSON_JSON_UNMARSHALL = "PLATFORM:NIWS:JACKSON_JSON:UNMARSHALL";
    /**
     * Each thread creates and reuses its own ObjectMapper, so concurrent reads and writes never
     * share one mapper instance.
     */
    private static final ThreadLocal<ObjectMapper> mapper = new ThreadLocal<ObjectMapper>() {
        protected ObjectMapper initialValue() {
            return new ObjectMapper();
        }
    };
	
	
	/* (non-Javadoc)
	 * @see com.netflix.niws.IPayloadObjectConverter#read(java.io.InputStream, java.lang.Class, java.lang.String)
	 */
	@Override
	public IPayload read(InputStream is, Class<IPayload> type,
			String contentType) throws IOException {

		this.checkContentType(contentType);
		Tracer t = Tracer
				.startNewTracer(PLATFORM_NIWS_JACKSON_JSON_UNMARSHALL);
		IPayload payload = mapper.get().readValue(is, type);
		// The tracer is stopped and logged only when readValue returns normally.
		t.stopAndLogTracer();
		return payload;
	}

	/* (non-Javadoc)
	 * @see com.netflix.niws.IPayloadObjectConverter#write(java.lang.Object, java.io.OutputStream, java.lang.String)
	 */
	@Override
	public void write(Object object, OutputStream os, String contentType)
			throws IOException {

		this.checkContentType(contentType);
		Tracer t = Tracer.startNewTracer(PLATFORM_NIWS_JACKSON_JSON_MARSHALL);
		mapper.get().writeValue(os, object);
		t.stopAndLogTracer();
	}
	
	/**
	 * Check the content-type to see if this implementation supports
	 * it.
	 * 
	 * @param contentType
	 */
	private void checkContentType(String contentType) {

		// The comparison ignores case but must otherwise be exact, so "APPLICATION/JSON" passes,
		// while "application/json; charset=UTF-8" or null throws IllegalArgumentException.
		if (!"application/json".equalsIgnoreCase(contentType)) {
			throw new IllegalArgumentException("Content-type: " + contentType + " is currently not supported by this PayloadConverter");
		}
		
	}

}

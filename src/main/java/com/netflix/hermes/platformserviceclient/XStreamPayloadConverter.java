/*
 * Reads and writes payloads with XStream, choosing a JSON-backed instance for application/json and
 * an XML instance for application/xml or text/xml. Both directions first register the annotations
 * of the target class, so aliases such as "property" take effect. Any other content type throws
 * IllegalArgumentException.
 */
package com.netflix.hermes.platformserviceclient;

import com.netflix.niws.IPayload;
import com.netflix.niws.IPayloadObjectConverter;
import com.netflix.niws.JsonXStream;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.ws.rs.core.MediaType;

/**
 * Contains methods to process on objects coming/going in a rest call.
 * customized for Hermes Platform Service client using Property POJO
 *
 */

public class XStreamPayloadConverter implements IPayloadObjectConverter {	
	public XStreamPayloadConverter(){
	}

	public IPayload read(InputStream is, Class<IPayload> type, String contentType) throws IOException {
		XStream xstream = null;
		// Content types are matched with exact equals, so a value with parameters such as a
		// charset suffix matches nothing and throws.
		if(MediaType.APPLICATION_JSON.equals(contentType)){
			xstream = JsonXStream.getInstance();
			// Registers the requested type's XStream aliases before reading, so the incoming
			// element names can be mapped to that class.
			xstream.processAnnotations(type);			
		} else if (MediaType.APPLICATION_XML.equals(contentType)
				|| MediaType.TEXT_XML.equals(contentType)) {
			xstream = OmitXmlStream.getInstance();
			xstream.processAnnotations(type);
		}
		if (xstream != null) {
			// The cast fails with ClassCastException if the stream decodes to an object that is
			// not an IPayload.
			return (IPayload) xstream.fromXML(is);
		} else {
			throw new IllegalArgumentException("Content-type: " + contentType	+ " is currently not supported for " + type.getName());
		}
	}

	/**
	 * Uses the same content-type selection as read, but takes the aliases from the runtime class
	 * of the object.
	 */
	public void write(Object object, OutputStream os, String contentType) throws IOException {
		XStream xstream = null;
		if(MediaType.APPLICATION_JSON.equals(contentType)){
			xstream = JsonXStream.getInstance();
			xstream.processAnnotations(object.getClass());
		} else if (MediaType.APPLICATION_XML.equals(contentType)
				|| MediaType.TEXT_XML.equals(contentType)) {
			xstream = OmitXmlStream.getInstance();
			xstream.processAnnotations(object.getClass());
		}
		if (xstream != null) {
			xstream.toXML(object, os);
			return;
		} else {
			throw new IllegalArgumentException("Content-type: " + contentType + " is currently not supported for "	+ object.getClass().getName());
		}
	}

}

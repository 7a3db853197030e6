/*
 * Converts between one JAXB-annotated class and JSON text with Jersey's JSONJAXBContext in mapped
 * Jettison notation. The constructor builds the context once per handler. Each call then creates
 * its own marshaller or unmarshaller from that context.
 */
package com.netflix.membership.handler;

import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.api.json.JSONJAXBContext;
import com.sun.jersey.api.json.JSONMarshaller;
import com.sun.jersey.api.json.JSONUnmarshaller;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.Charset;

import javax.xml.bind.JAXBException;

public class JsonHandler<T> {
	private Class<T> entity = null;
	private JSONJAXBContext jsonHandler = null; 
	
	public JsonHandler(Class<T> clazz) {
		this.entity = clazz;
		if(this.jsonHandler == null){
			this.jsonHandler = createJSONHandler(clazz);
		}
	}

	/**
	 * Turns JAXBException into IllegalStateException, so a class the context can't handle makes
	 * the constructor fail instead of a later call.
	 */
	private <T> JSONJAXBContext createJSONHandler(Class<T> cls) {
		try {
			JSONConfiguration config = JSONConfiguration.mappedJettison().build();
			return new JSONJAXBContext(config, cls);
		} catch (JAXBException ex) {
			throw new IllegalStateException("MembershipClient.JsonHandler failed to create JAXB JSON handler", ex);
		}
	}


	
	public T unmarshalJSON(String jsonData) throws JAXBException  {
		JSONUnmarshaller unmarshaller = jsonHandler.createJSONUnmarshaller();
		return entity.cast(unmarshaller.unmarshalFromJSON(new StringReader(jsonData), entity));
	}

	public String marshalJSON(T obj) throws JAXBException {
		JSONMarshaller marshaller = jsonHandler.createJSONMarshaller();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        marshaller.marshallToJSON(obj, bos);
		// The marshalled bytes are decoded as UTF-8 to form the returned string.
		return new String(bos.toByteArray(), Charset.forName("UTF-8"));
	}
}

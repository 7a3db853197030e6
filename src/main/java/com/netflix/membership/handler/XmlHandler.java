/*
 * Marshals instances of one class to XML strings and unmarshals them from streams or byte arrays.
 * JAXB contexts and Jaxb wrappers are cached in static maps keyed by class, so all handlers for
 * the same class share them. Marshalling and byte-array unmarshalling use the plain context cache.
 * Stream unmarshalling uses the Jaxb wrapper cache.
 */
package com.netflix.membership.handler;

import com.netflix.httputil.Jaxb;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

public class XmlHandler<T> {

	/**
	 * Package-private so the encrypting subclass can cast and unmarshal with the same class.
	 */
	Class<T> entity = null;
	private static ConcurrentHashMap<Class, Jaxb> concurrentHashMapJaxb = new ConcurrentHashMap<Class, Jaxb>();
	private static ConcurrentHashMap<Class, JAXBContext> concurrentHashMapContext = new ConcurrentHashMap<Class, JAXBContext>();


	public XmlHandler(Class<T> clazz) {
		this.entity = clazz;
	}

	@SuppressWarnings("unchecked")
	private <T> Jaxb createXMLHandler() throws JAXBException  {		
		// Builds and stores a wrapper the first time a class is seen; later calls return the
		// stored one.
		if(null == concurrentHashMapJaxb.get(entity)){
			concurrentHashMapJaxb.put(entity, new Jaxb(JAXBContext.newInstance(entity)));
		}
		return concurrentHashMapJaxb.get(entity);
	}

	@SuppressWarnings("unchecked")
	private <T> JAXBContext createXMLContext() throws JAXBException  {		
		if(null == concurrentHashMapContext.get(entity)){
			concurrentHashMapContext.put(entity, JAXBContext.newInstance(entity));
		}
		return concurrentHashMapContext.get(entity);
	}
	
	public <T> Jaxb getXMLHandler() throws JAXBException {
		return this.createXMLHandler();
	}
	
	private <T> JAXBContext getXMLContext() throws JAXBException {
		return this.createXMLContext();
	}

	public String getMarshalledString(T obj) throws JAXBException {
		StringWriter sw = new StringWriter();
		// A fresh Marshaller is created from the shared context on each call.
		this.getXMLContext().createMarshaller().marshal(obj, sw);
		return sw.toString();
	}

	public T unmarshalXML(InputStream in) throws JAXBException,IOException  {
		return entity.cast(this.getXMLHandler().unmarshal(entity,in));
        }
	
	/**
	 * The bytes go through a UTF-8 reader, so the parser receives characters and does not decode
	 * them by any encoding named in the XML declaration.
	 */
	public T unmarshall(final byte[] content) throws JAXBException, IOException {
		return entity.cast(this.getXMLContext().createUnmarshaller().unmarshal(new InputStreamReader(
				new ByteArrayInputStream(content), "UTF-8")));
	}


}

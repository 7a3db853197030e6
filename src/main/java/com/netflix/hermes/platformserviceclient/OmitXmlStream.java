package com.netflix.hermes.platformserviceclient;

import com.thoughtworks.xstream.XStream;

/**
 * The XStream of the property service's XML payloads (no XML declaration is written); it reads
 * only the payload types of this package.
 */
public class OmitXmlStream {

	private static final XStream INSTANCE = new XStream();

	static {
		INSTANCE.allowTypesByWildcard(new String[] { "com.netflix.hermes.platformserviceclient.*" });
		INSTANCE.processAnnotations(new Class[] { Property.class, PersistedProperties.class, ErrorResponse.class });
	}

	public static XStream getInstance() {
		return INSTANCE;
	}
}

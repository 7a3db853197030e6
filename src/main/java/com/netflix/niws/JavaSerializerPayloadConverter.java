/*
 * Reads and writes payloads with Java object serialization and ignores the content type. Reading
 * rejects a stream whose first resolved class does not implement IPayload, and every failure
 * reaches the caller as an IOException.
 */
package com.netflix.niws;

import com.netflix.logging.Tracer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Implementation of the IPayloadObjectConverter using java serialization.
 */
public class JavaSerializerPayloadConverter implements IPayloadObjectConverter {

	// Tracing logging
	private static final String PLATFORM_NIWS_JAVASERIALIZER_MARSHALL = "PLATFORM:NIWS:JAVASERIALIZER:MARSHALL";
	private static final String PLATFORM_NIWS_JAVASERIALIZER_UNMARSHALL = "PLATFORM:NIWS:JAVASERIALIZER:UNMARSHALL";
	

	
	/* (non-Javadoc)
	 * @see com.netflix.niws.IPayloadObjectConverter#read(java.io.InputStream, java.lang.Class, java.lang.String)
	 */
	@Override
	public IPayload read(InputStream is, Class<IPayload> type,
			String contentType) throws IOException {
		
		try {
			Tracer t = Tracer
					.startNewTracer(PLATFORM_NIWS_JAVASERIALIZER_UNMARSHALL);
            // Only the first class the stream resolves is checked, before any object of it is
            // created; classes resolved after that, such as those of fields, are not checked.
            ObjectInputStream ois = new ObjectInputStream(is) {
				private boolean rootChecked;

				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					Class<?> cl = super.resolveClass(desc);
					if (!rootChecked) {
						rootChecked = true;
						// A class that is not an IPayload ends reading with InvalidClassException,
						// which is an IOException and so propagates unchanged rather than through
						// the catch below.
						if (!IPayload.class.isAssignableFrom(cl)) {
							throw new InvalidClassException(desc.getName(),
									"not an IPayload");
						}
					}
					return cl;
				}
			};
			IPayload payload = (IPayload) ois.readObject();
			t.stopAndLogTracer();
			return payload;
		} catch (ClassNotFoundException e) {
			// Only ClassNotFoundException is translated here, and the message names the requested
			// type, not the class that could not be found.
			throw new IOException(
					"JavaSerializerPayloadConverter is unable to deserialize your object:"
							+ type);
		}
	}

	/* (non-Javadoc)
	 * @see com.netflix.niws.IPayloadObjectConverter#write(java.lang.Object, java.io.OutputStream, java.lang.String)
	 */
	@Override
	public void write(Object object, OutputStream os, String contentType)
			throws IOException {

		try {
			Tracer t = Tracer
					.startNewTracer(PLATFORM_NIWS_JAVASERIALIZER_MARSHALL);
			ObjectOutputStream oos = new ObjectOutputStream(os);
			oos.writeObject(object);
			t.stopAndLogTracer();
		} catch (Exception e) {
			// Every failure, checked or unchecked, becomes an IOException whose message includes
			// the object's toString, and the original exception is not chained as the cause.
			throw new IOException(
					"JavaSerializerPayloadConverter is unable to serialize your object:"
							+ object);

		}

	}

}

/*
 * Contract for converting IPayload objects to and from byte streams of a given content type.
 */
package com.netflix.niws;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IPayloadObjectConverter {

	public  IPayload read(InputStream is, Class<IPayload> type,
			String contentType) throws IOException;

	public  void write(Object object, OutputStream os, String contentType)
			throws IOException;

}

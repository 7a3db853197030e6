/*
 * Reads and writes payload objects with XStream, and picks the XStream instance by the exact
 * content type. JSON goes to the instance JsonXStream.getInstance returns, and application/xml or
 * text/xml go to one XML instance held statically by this class. Any other type is rejected.
 * Before every read or write, the payload class's XStream annotations are processed on the chosen
 * instance, so aliases declared on that class apply to the call.
 */
package com.netflix.niws;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.ws.rs.core.MediaType;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.XppDriver;

/**
 * Converts payloads with XStream: application/json through {@link JsonXStream}, application/xml
 * and text/xml as XML.
 */
public class XStreamPayloadConverter implements IPayloadObjectConverter {

    private static final class XmlXStream extends AbstractXStream {
        XmlXStream() {
            super(new XppDriver());
            // With NO_REFERENCES, an object reached twice in the graph is written out in full each
            // time instead of as a back reference.
            setMode(XStream.NO_REFERENCES);
        }
    }

    private static final XmlXStream XML = new XmlXStream();

    private XStream getXStream(String contentType, Class<?> type) {
        XStream xstream;
        // The comparison is exact, so for example "application/json; charset=UTF-8" matches
        // neither branch and falls through to the exception.
        if (MediaType.APPLICATION_JSON.equals(contentType)) {
            xstream = JsonXStream.getInstance();
        } else if (MediaType.APPLICATION_XML.equals(contentType) || MediaType.TEXT_XML.equals(contentType)) {
            xstream = XML;
        } else {
            throw new IllegalArgumentException("Content-type: " + contentType + " is currently not supported for " + type.getName());
        }
        // XML is static and so shared by every converter and thread, and the lock stops two
        // callers from processing annotations on the same instance at once; the read or write that
        // follows runs outside the lock.
        synchronized (xstream) {
            xstream.processAnnotations(type);
        }
        return xstream;
    }

    @Override
    public IPayload read(InputStream is, Class<IPayload> type, String contentType) throws IOException {
        return (IPayload) getXStream(contentType, type).fromXML(is);
    }

    @Override
    public void write(Object object, OutputStream os, String contentType) throws IOException {
        getXStream(contentType, object.getClass()).toXML(object, os);
    }
}

/*
 * Converts payload objects to and from XML bytes with XStream, using UTF-8 for output, and reports
 * failures as unchecked exceptions.
 */
package com.netflix.cryptexclient.bootstrap.data;

import com.netflix.niws.IPayload;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

public class BootstrapDataUtil {

    public static final String DEFAULT_ENCODING = "UTF-8";

    public static <E> E deserialize(byte[] bytes) {
        try {
            // Unchecked cast: a result of another type fails only where the caller assigns it, as
            // ClassCastException. XStream parse errors become IllegalArgumentException.
            return (E) new XStream().fromXML(new ByteArrayInputStream(bytes));
        } catch (XStreamException e) {
            throw new IllegalArgumentException("The given bytes can't be deserialized: " + e.getMessage(), e);
        }
    }

    /**
     * Serialize the provided payload object.
     * 
     * 
     * @param payload
     * @return byte array representing serialized payload object
     */
    public static byte[] serialize(IPayload payload) {
        try {
            // UTF-8 is a charset every Java platform must support, so this catch is not expected
            // to run.
            return new XStream().toXML(payload).getBytes(DEFAULT_ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(String.format("Can't decode payload object %s because %s", payload,
                    e.getMessage()), e);
        }
    }
}

/*
 * Configures an XStream that maps IPayload objects to JSON through a Jettison-based driver.
 */
package com.netflix.niws;

import com.netflix.xstream.XmlFriendlyJettisonMappedXmlDriver;
import com.thoughtworks.xstream.XStream;

public class JsonXStream extends AbstractXStream {

    private static final JsonXStream s_instance = new JsonXStream();

    public JsonXStream() {
        super(new XmlFriendlyJettisonMappedXmlDriver());

        // NO_REFERENCES writes a repeated object in full each time instead of as a back-reference.
        setMode( XStream.NO_REFERENCES );
        autodetectAnnotations(false);
        
        processAnnotations(IPayload.class);
    }

    public static JsonXStream getInstance() { return s_instance; }
}

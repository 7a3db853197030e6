/*
 * Shared singleton holding two XStream instances, one writing JSON through Jettison and one
 * writing XML through a DOM driver, both configured the same way in the constructor. marshal and
 * unmarshal pick the instance by MediaType and treat anything other than JSON, including null, as
 * XML.
 */
package com.netflix.geoclient.utils;

import com.netflix.geoclient.dao.GeoCountryMetadata;
import com.netflix.geoclient.dao.GeoCountryMetadataResponse;
import com.netflix.geoclient.dao.GeoOverride;
import com.netflix.geoclient.dao.GeoOverrideResponse;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;
import com.thoughtworks.xstream.io.xml.CompactWriter;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.StringWriter;
import java.util.Collection;

public class XStreamUtils {
    public enum MediaType {
        JSON,
        XML
    };
    
    private static final XStreamUtils s_instance = new XStreamUtils();
    private final XStream _jsonXStream = new XStream(new JettisonMappedXmlDriver());
    private final XStream _xmlXStream = new XStream(new DomDriver());
    
    public static XStreamUtils getInstance() {
        return s_instance;
    }
 
    private XStreamUtils() {
        Class<?>[] classesWithAnnotations = new Class[] { 
                GeoOverrideResponse.class, 
                GeoCountryMetadataResponse.class, 
                GeoOverride.class, 
                GeoCountryMetadata.class };
        for (XStream xstream : new XStream[] {_jsonXStream, _xmlXStream}) {
            // NO_REFERENCES writes a repeated object in full each time instead of as a
            // back-reference. Annotations are read only from the four listed classes.
            xstream.setMode(XStream.NO_REFERENCES);
            xstream.autodetectAnnotations(false);
            xstream.processAnnotations(classesWithAnnotations);
            // NoTypePermission.NONE must come first, because it clears earlier permissions. The
            // later calls then allow only null, primitives, String, collections and the four
            // listed classes, so unmarshal rejects any other type named in the input.
            xstream.addPermission(NoTypePermission.NONE);
            xstream.addPermission(NullPermission.NULL);
            xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
            xstream.allowTypes(new Class[] { String.class });
            xstream.allowTypeHierarchy(Collection.class);
            xstream.allowTypes(classesWithAnnotations);
        }
    }

    public String marshal(Object obj, MediaType type) {
        if (type == MediaType.JSON) {
            // With the Jettison driver, toXML produces JSON text despite its name.
            return _jsonXStream.toXML(obj);
        }
 
        StringWriter sw = new StringWriter();
        // CompactWriter writes the XML without indentation or line breaks.
        _xmlXStream.marshal(obj, new CompactWriter(sw));
        return sw.toString();
    }

    public Object unmarshal(String data, MediaType type) {
        if (type == MediaType.JSON) {
            return _jsonXStream.fromXML(data);
        }
        return _xmlXStream.fromXML(data);
    }
}

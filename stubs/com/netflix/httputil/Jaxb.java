// Stand-in for the outside HTTP utility library's JAXB helper: unmarshals XML through a shared
// JAXBContext, with a new Unmarshaller for each call (Unmarshallers are not thread safe).
package com.netflix.httputil;

import java.io.InputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

public class Jaxb {

    private final JAXBContext context;

    public Jaxb(JAXBContext context) {
        this.context = context;
    }

    public <T> T unmarshal(Class<T> type, InputStream in) throws JAXBException {
        Object o = context.createUnmarshaller().unmarshal(in);
        return type.cast(o instanceof javax.xml.bind.JAXBElement ? ((javax.xml.bind.JAXBElement<?>) o).getValue() : o);
    }
}

package com.netflix.niws;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

/**
 * An XStream that reads only payload types: the {@link IPayload} types and the project's own
 * (com.netflix) classes, with primitives, strings, dates, collections and maps.
 */
public abstract class AbstractXStream extends XStream {

    protected AbstractXStream(HierarchicalStreamDriver driver) {
        super(driver);
        addPermission(NoTypePermission.NONE);
        addPermission(NullPermission.NULL);
        addPermission(PrimitiveTypePermission.PRIMITIVES);
        addPermission(ArrayTypePermission.ARRAYS);
        allowTypeHierarchy(IPayload.class);
        allowTypeHierarchy(Collection.class);
        allowTypeHierarchy(Map.class);
        allowTypes(new Class[] {String.class, Date.class});
        allowTypesByWildcard(new String[] {"com.netflix.**"});
    }
}

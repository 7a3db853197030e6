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
 * An XStream that reads only payload types: the {@link IPayload} types and the classes in their
 * packages, with primitives, strings, dates, collections and maps.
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
    }

    /**
     * Also allows the classes in the package of a payload type.
     */
    @Override
    public void processAnnotations(@SuppressWarnings("rawtypes") Class type) {
        super.processAnnotations(type);
        if (type != null && type.getPackage() != null) {
            allowTypesByWildcard(new String[] {type.getPackage().getName() + ".*"});
        }
    }
}

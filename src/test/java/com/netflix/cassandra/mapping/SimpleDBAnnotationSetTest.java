/*
 * Checks how SimpleDBAnnotationSet derives SimpleDB column names and item names from the annotated
 * fields of a small bean.
 */
package com.netflix.cassandra.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.Test;

import com.netflix.aws.db.SimpleDBAttribute;
import com.netflix.aws.db.SimpleDBItemName;

public class SimpleDBAnnotationSetTest {

    /**
     * Each field covers one annotation case: item name with and without an explicit name,
     * attribute named after the field, attribute with an explicit name, and transient attribute.
     */
    static class Bean {
        @SimpleDBItemName
        @SimpleDBAttribute(name = "bean_id")
        String id;
        @SimpleDBItemName
        String otherId;
        @SimpleDBAttribute
        String title;
        @SimpleDBAttribute(name = "yr")
        int year;
        @SimpleDBAttribute(isTransient = true)
        String cached;
    }

    private static String column(String field) throws Exception {
        Field f = Bean.class.getDeclaredField(field);
        // getColumnName takes the field's SimpleDBAttribute annotation as well as the field, so
        // both are passed.
        return new SimpleDBAnnotationSet().getColumnName(f, f.getAnnotation(SimpleDBAttribute.class));
    }

    @Test
    public void columnAndIdNamesFollowTheSimpleDBAnnotations() throws Exception {
        assertEquals("title", column("title"));
        assertEquals("yr", column("year"));
        // A transient attribute has no column name, so the result is null.
        assertNull(column("cached"));
        SimpleDBAnnotationSet set = new SimpleDBAnnotationSet();
        Field id = Bean.class.getDeclaredField("id");
        assertEquals("bean_id", set.getIdName(id, id.getAnnotation(SimpleDBItemName.class)));
        Field otherId = Bean.class.getDeclaredField("otherId");
        // An item name without a SimpleDBAttribute name falls back to "ID", not to the field name
        // otherId.
        assertEquals("ID", set.getIdName(otherId, otherId.getAnnotation(SimpleDBItemName.class)));
    }
}

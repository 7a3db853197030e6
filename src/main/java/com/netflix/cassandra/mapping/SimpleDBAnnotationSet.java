/*
 * Tells the mapping layer which annotations mark an entity's id and columns, and turns those
 * annotations into stored names.
 */
package com.netflix.cassandra.mapping;

import com.netflix.astyanax.mapping.AnnotationSet;
import com.netflix.aws.db.SimpleDBAttribute;
import com.netflix.aws.db.SimpleDBItemName;

import java.lang.reflect.Field;

public class SimpleDBAnnotationSet implements AnnotationSet<SimpleDBItemName, SimpleDBAttribute> {

	public Class<SimpleDBItemName> getIdAnnotation() {
		return SimpleDBItemName.class;
	}

	public Class<SimpleDBAttribute> getColumnAnnotation() {
		return SimpleDBAttribute.class;
	}

	@Override
	public String getIdName(Field field, SimpleDBItemName annot) {
		SimpleDBAttribute attribute = field.getAnnotation(SimpleDBAttribute.class);
		// Id fields without an attribute annotation are stored under "ID".
		return (attribute != null) ? getAttributename(field, attribute) : "ID";
	}

	@Override
	public String getColumnName(Field field, SimpleDBAttribute annot) {
		// Transient attributes yield null instead of a name.
		if (annot.isTransient())
			return null;
		return getAttributename(field, annot);
	}

	private String getAttributename(Field field, SimpleDBAttribute annot) {
		String name = annot.name();
		// The literal "DEFAULT" means use the Java field name, so a field email annotated with
		// name DEFAULT maps to "email".
		return  (name.equals("DEFAULT") ? field.getName() : name);
	}

}

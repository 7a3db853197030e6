/*
 * Holds one queued column change as three strings: a base column name, an optional list element
 * name and a text value. Its annotated getters map these to XML. The no-arg constructor and
 * setters let it be built from XML, while the schema constructor takes the column's enum name.
 * getColumnFullName joins the two name parts, and equality and hashing cover all three fields.
 */
package com.netflix.custeng.subscriber.model.mutations;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.netflix.custeng.subscriber.model.SubscriberSchema;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

public final class FieldUpdate {

    private String m_fieldBaseName;
    private String m_listElementName;
    private String m_fieldValue;

    public FieldUpdate() {

    }

    public FieldUpdate(
        final SubscriberSchema column, final String fieldNameValuePart,
        final String fieldValue)
    {
        m_fieldBaseName = column.name();
        m_listElementName = fieldNameValuePart;
        m_fieldValue = fieldValue;
    }

    @XmlElement(name = "name")
    public String getFieldBaseName() {
        return m_fieldBaseName;
    }

    @XmlElement(name = "listElementName")
    public String getListElementName() {
        return m_listElementName;
    }

    @XmlElement(name = "value")
    public String getFieldValue() {
        return m_fieldValue;
    }

    public void setFieldBaseName(final String fieldBaseName) {
        m_fieldBaseName = fieldBaseName;
    }

    public void setListElementName(final String listElementName) {
        m_listElementName = listElementName;
    }

    public void setFieldValue(final String fieldValue) {
        m_fieldValue = fieldValue;
    }

    /**
     * XmlTransient keeps this derived value out of the XML, since it is rebuilt from the two name
     * fields.
     */
    @XmlTransient
    public String getColumnFullName() {
        // Joins with a dot when a list element is present: base fb_img and element lg give
        // fb_img.lg, while a null or empty element gives just the base name.
        return Strings.isNullOrEmpty(m_listElementName)
            ? m_fieldBaseName
            : m_fieldBaseName + "." + m_listElementName;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal updates share a hash code.
        return Objects.hashCode(m_fieldBaseName, m_listElementName, m_fieldValue);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof FieldUpdate && obj != null)) {
            return false;
        }

        final FieldUpdate in = (FieldUpdate) obj;
        return Objects.equal(m_fieldBaseName, in.m_fieldBaseName)
            && Objects.equal(m_listElementName, in.m_listElementName)
            && Objects.equal(m_fieldValue, in.m_fieldValue);
    }

    @Override
    public String toString() {
        return String
            .format(
                "FieldUpdate: {fieldBaseName: %1$s, fieldNameValuePart: %2$s, fieldValue: %3$s}",
                m_fieldBaseName, m_listElementName, m_fieldValue);
    }
}

/*
 * Carries a named String change; when visited it passes its name and value, which may be null, to
 * the visitor's String overload.
 */
package com.netflix.membership.subscriber.model.updates;

import javax.xml.bind.annotation.XmlElement;

/**
 * Sets the named field to a String value.
 */
public class StringField extends VisitableVariant {

    @XmlElement(name = "v")
    private String value;

    /**
     * JAXB needs this no-argument constructor to create the object before it fills in name and
     * value.
     */
    public StringField() {
    }

    public StringField(String name, String value) {
        super(name);
        this.value = value;
    }

    @Override
    public void accept(VariantVisitor visitor) throws UpdatesException {
        visitor.visit(getName(), value);
    }

    @Override
    public String toString() {
        return getName() + "=" + value;
    }
}

/*
 * Carries a named Long change; when visited it passes its name and value, which may be null, to
 * the visitor's Long overload.
 */
package com.netflix.membership.subscriber.model.updates;

import javax.xml.bind.annotation.XmlElement;

/**
 * Sets the named field to a Long value.
 */
public class LongField extends VisitableVariant {

    @XmlElement(name = "v")
    private Long value;

    /**
     * JAXB needs this no-argument constructor to create the object before it fills in the fields.
     */
    public LongField() {
    }

    public LongField(String name, Long value) {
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

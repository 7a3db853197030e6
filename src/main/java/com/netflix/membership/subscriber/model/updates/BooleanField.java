/*
 * Carries a named Boolean change; when visited it passes its name and value, which may be null, to
 * the visitor's Boolean overload.
 */
package com.netflix.membership.subscriber.model.updates;

import javax.xml.bind.annotation.XmlElement;

/**
 * Sets the named field to a Boolean value.
 */
public class BooleanField extends VisitableVariant {

    @XmlElement(name = "v")
    private Boolean value;

    /**
     * JAXB needs this no-argument constructor to create the object before it fills in name and
     * value.
     */
    public BooleanField() {
    }

    public BooleanField(String name, Boolean value) {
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

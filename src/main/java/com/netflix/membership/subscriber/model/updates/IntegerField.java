/*
 * Carries a named Integer change; when visited it passes its name and value, which may be null, to
 * the visitor's Integer overload.
 */
package com.netflix.membership.subscriber.model.updates;

import javax.xml.bind.annotation.XmlElement;

/**
 * Sets the named field to a Integer value.
 */
public class IntegerField extends VisitableVariant {

    @XmlElement(name = "v")
    private Integer value;

    /**
     * JAXB needs this no-argument constructor to create the object before it fills in name and
     * value.
     */
    public IntegerField() {
    }

    public IntegerField(String name, Integer value) {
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

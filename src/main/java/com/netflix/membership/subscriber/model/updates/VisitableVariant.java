package com.netflix.membership.subscriber.model.updates;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * One named change in an UpdatesContainer. Each subclass hands its name and value to the matching
 * VariantVisitor overload.
 */
@XmlTransient
public abstract class VisitableVariant {

    @XmlAttribute(name = "n")
    private String name;

    protected VisitableVariant() {
    }

    protected VisitableVariant(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract void accept(VariantVisitor visitor) throws UpdatesException;
}

/*
 * Carries a named deletion with no value; accept passes the DeleteType.DELETE marker, so the
 * visitor's deletion overload handles it.
 */
package com.netflix.membership.subscriber.model.updates;

/**
 * Deletes the named field.
 */
public class DeleteField extends VisitableVariant {

    public DeleteField() {
    }

    public DeleteField(String name) {
        super(name);
    }

    @Override
    public void accept(VariantVisitor visitor) throws UpdatesException {
        visitor.visit(getName(), DeleteType.DELETE);
    }

    @Override
    public String toString() {
        return getName() + " deleted";
    }
}

package com.netflix.server.base.listeners;

import com.google.common.collect.ImmutableList;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.Cookie;

/** Abstract class for various information about a change. */
class AbstractChangeInfo implements ChangeInfo {

    /**
     * Logging for this class and its subclasses goes under the PrimitiveChangeInfo logger
     * category.
     */
    protected static final ILog LOGGER = LogManager.getLogger(PrimitiveChangeInfo.class);

    /** The type of entity being mutated. */
    protected MutatedEntity entity;

    /** The action being taken on the entity. */
    protected MutationType mutationType;

    /** The previous value of the entity. */
    protected List<String> oldValue;

    /**
     * The name of the entity being mutated <em>if supported</em>. E.g. if
     * you listen on header, the value will be the name of the header being mutated.
     *
     * If no name is given, this is the string form of the entity type.
     */
    protected String entityName;

    /** The new value that the entity will mutate to, if the change is not vetoed. */
    protected Object proposedValue;

    public AbstractChangeInfo(MutatedEntity entity, MutationType mutationType, String entityName,
                     Object proposedValue, List<String> oldValue) {
        this.entity = entity;
        this.proposedValue = proposedValue;
        this.mutationType = mutationType;
        // A null old value becomes an empty list, so getOldValue never returns null. Otherwise the
        // list is copied into an immutable list, so later edits to the caller's list do not show
        // here; a null element makes the copy throw.
        this.oldValue =  (null == oldValue) ? Collections.<String>emptyList() : ImmutableList.copyOf(oldValue);
        // A null name falls back to the string form of the entity, so getEntityName never returns
        // null.
        this.entityName = (null == entityName) ? String.valueOf(entity) : entityName;
    }

    public MutatedEntity getEntity() {
        return entity;
    }

    public String getEntityName() {
        return entityName;
    }

    public MutationType getMutationType() {
        return mutationType;
    }

    @SuppressWarnings("unchecked")
    public List getOldValue() {
        return oldValue;
    }

    public Object getProposedValue() {
        return proposedValue;
    }

    public String getProposedValueAsString() {
        return String.valueOf(proposedValue);
    }

    /**
     * A null value stays null and an Integer is returned as is. Anything else is parsed from its
     * string form: "404" gives 404, while "abc" throws NumberFormatException.
     */
    public Integer getProposedValueAsInt() throws NumberFormatException {
        if (null == proposedValue) {
            return null;
        }
        if (Integer.class.isInstance(proposedValue)) {
            return (Integer)proposedValue;
        } else {
            return Integer.parseInt(getProposedValueAsString());
        }
    }

    public Cookie getProposedValueAsCookie() throws IllegalStateException {
        throw new IllegalStateException("Mutated entity is not of type cookie.");
    }
}

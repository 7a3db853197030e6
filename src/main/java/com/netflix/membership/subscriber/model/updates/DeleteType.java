package com.netflix.membership.subscriber.model.updates;

/**
 * Marks a visit for a DeleteField, which carries no value.
 */
public enum DeleteType {
    DELETE
}

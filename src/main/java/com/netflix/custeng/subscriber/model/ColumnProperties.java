package com.netflix.custeng.subscriber.model;

/**
 * Only names are defined here. Each constant's meaning rests on its comment.
 */
public enum ColumnProperties {
    /**
     * Set on fields that uniquely identify the entity.
     */
    PRIMARY_KEY,

    /**
     * We will assume that the 0th index into the list is "unique"
     */
    UNIQUE_ASSUMED,

    /**
     * UNIQUE fields are unique within the set of that subscriber's containers
     */
    UNIQUE_LOCAL,

    /**
     * UNIQUE fields are unique within the set of _all_ subscribers' containers
     */

    UNIQUE_GLOBAL,

    /**
     * NOT NULL
     */
    NOT_NULL,

    /**
     * Cannot be updated
     */
    INSERT_ONLY,

    /**
     * Can only be searched by encrypted version
     */
    PII_ENCRYPTED,

    /**
     * Must be set to Index the columns in CS
     */
    INDEXED,

    /**
     * Multi Valued Column
     */
    MULTI_VALUED,

    /**
     * These entities aren't persisted in any way as a property of their parent or anything, but they serve
     * as important metadata on the API model
     */
    TRANSIENT
}

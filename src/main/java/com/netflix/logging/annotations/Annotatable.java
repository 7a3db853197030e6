package com.netflix.logging.annotations;

import java.io.Serializable;

/**
 * A marker interface for an annotatable event class. To be used by {@link Column}
 * and {@link Table}
 *
 */
public interface Annotatable extends Serializable {
}

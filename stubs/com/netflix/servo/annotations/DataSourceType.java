/*
 * Stand-in for the outside servo DataSourceType: the kind of value a @Monitor member holds.
 */
package com.netflix.servo.annotations;

public enum DataSourceType {
    GAUGE,
    COUNTER
}

package com.netflix.membership;

/**
 * Maturity bands of a profile; util.MaturityLevelMapper maps them to and from the stored number.
 */
public enum MaturityLevel {
    LITTLE_KIDS,
    OLDER_KIDS,
    TEENS,
    ADULTS
}

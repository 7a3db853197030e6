/*
 * Six release states with no codes or behavior attached, so only their names and declared order
 * tell them apart.
 */
package com.netflix.type;

/**
 * DVD release status enumeration.
 */
public enum ReleaseStatus
{
    THEATRICAL_UNKNOWN,
    NONTHEATRICAL_UNKNOWN,
    AVAILABILITY_UNKNOWN,
    RELEASE_KNOWN,
    AVAILABILITY_KNOWN,
    ERROR_STATE
}

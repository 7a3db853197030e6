/*
 * Object type keyed by Long IDs that exposes an associated VTag.
 */
package com.netflix.type;

public interface VCharacter extends IdObject<Long, VCharacter>
{
	VTag getVTag();
}

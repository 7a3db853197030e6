/*
 * Object type keyed by Integer IDs that adds no members.
 */
package com.netflix.type;

public interface VPerson extends IdObject<Integer, VPerson>
{
}

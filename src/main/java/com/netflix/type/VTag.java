package com.netflix.type;

/**
 * Integer-keyed tag type.
 */
public interface VTag extends IdObject<Integer, VTag>
{
}

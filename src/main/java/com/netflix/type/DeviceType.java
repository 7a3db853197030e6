package com.netflix.type;

/**
 * Integer-keyed device type; a request context finds it by ID through {@link TypeManager}.
 */
public interface DeviceType extends IdObject<Integer, DeviceType>
{
}

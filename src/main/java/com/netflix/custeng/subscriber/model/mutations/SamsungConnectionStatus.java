/*
 * Connection status with two states, enabled and disabled.
 */
package com.netflix.custeng.subscriber.model.mutations;

public enum SamsungConnectionStatus {
    enabled,
    disabled
}

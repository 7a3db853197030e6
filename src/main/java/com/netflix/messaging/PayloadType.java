/*
 * Two payload kinds: a message or a serializable object.
 */
package com.netflix.messaging;

public enum PayloadType {
    PAYLOAD_TYPE_MESSAGE,
    PAYLOAD_TYPE_SERIALIZABLE
}

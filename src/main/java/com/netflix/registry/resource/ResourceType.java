/*
 * Categories that a registered resource reports through getType.
 */
package com.netflix.registry.resource;

/** Netflix resource types */
public enum ResourceType {
    WEB_APPLICATION,
    STANDALONE_APPLICATION,
    WEB_SERVICE,
    DB,
    SERVICE,
    AWS
}

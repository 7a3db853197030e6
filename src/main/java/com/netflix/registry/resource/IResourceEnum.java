/*
 * Common read-only view of a registered resource, implemented by the in-house and third-party
 * enums.
 */
package com.netflix.registry.resource;

public interface IResourceEnum {
    public String getName();
    public String getDescription();
    public boolean isThirdParty();
    public String getOwner();
    public String getEmail();
    public ResourceType getType();
    public String getHostAndPort();
}

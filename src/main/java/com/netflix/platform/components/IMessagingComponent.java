package com.netflix.platform.components;

/**
 * Common interface for those that deal with messages or events.
 */
public interface IMessagingComponent extends IComponent  
{

}

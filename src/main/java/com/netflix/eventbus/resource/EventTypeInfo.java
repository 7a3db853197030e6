/*
 * Wraps the name of one event type as a JAXB root element.
 */
package com.netflix.eventbus.resource;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * An event type that has subscribers.
 */
@XmlRootElement
public class EventTypeInfo {

    private String name;

    /**
     * This constructor is used by JAXB binding.
     */
    public EventTypeInfo() {
    }

    public EventTypeInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

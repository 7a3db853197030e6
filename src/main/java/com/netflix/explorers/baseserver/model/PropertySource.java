/*
 * Pairs one source with the value that source gives for a property, mapped by JAXB as a root
 * element and filled through the no-argument constructor and setters. It has no equals, hashCode
 * or toString of its own.
 */
package com.netflix.explorers.baseserver.model;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * One source of a property and the value it gives.
 */
@XmlRootElement
public class PropertySource {

    private String source;
    private String value;

    public PropertySource() {
    }

    public PropertySource(String source, String value) {
        this.source = source;
        this.value = value;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

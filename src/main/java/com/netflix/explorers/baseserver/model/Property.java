/*
 * Holds one property as a JAXB root element: its name, the value in effect, and the PropertySource
 * entries that gave values for it. The no-argument constructor and the setters let JAXB fill it
 * when reading. The sources list is stored as given, not copied.
 */
package com.netflix.explorers.baseserver.model;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A property, its effective value and the sources that set it.
 */
@XmlRootElement
public class Property {

    private String name;
    private String value;
    private List<PropertySource> sources;

    public Property() {
    }

    public Property(String name, String value, List<PropertySource> sources) {
        this.name = name;
        this.value = value;
        this.sources = sources;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public List<PropertySource> getSources() {
        return sources;
    }

    public void setSources(List<PropertySource> sources) {
        this.sources = sources;
    }

    @Override
    public String toString() {
        // The sources part relies on the list's own toString. PropertySource defines no toString,
        // so each entry prints as default object text.
        return "Property{name=" + name + ", value=" + value + ", sources=" + sources + '}';
    }
}

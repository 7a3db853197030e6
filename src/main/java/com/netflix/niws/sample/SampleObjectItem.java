/*
 * XStream-aliased holder of one item name, whose text form is that name alone.
 */
package com.netflix.niws.sample;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * An item of a {@link SampleObject}.
 */
@XStreamAlias("SampleObjectItem")
public class SampleObjectItem {

    String itemName;

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    @Override
    public String toString() {
        // Returns null when no name was set.
        return itemName;
    }
}

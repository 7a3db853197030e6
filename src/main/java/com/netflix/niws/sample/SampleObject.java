/*
 * Payload type with a name that defaults to "SampleObject" and an optional set of items; the
 * XStream aliases set the element names used for the class and its item set.
 */
package com.netflix.niws.sample;

import com.netflix.niws.IPayload;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Set;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@XStreamAlias("SampleObject")
@Produces({MediaType.APPLICATION_XML,MediaType.APPLICATION_JSON})
public class SampleObject implements IPayload {
    String name = "SampleObject";
    @XStreamAlias("SampleItems")
    Set<SampleObjectItem> sampleObjectItems = null;

    public SampleObject()
    {
    	System.out.println("SampleObject: someone constructed me");
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public Set<SampleObjectItem> getSampleObjectItems() {
        return sampleObjectItems;
    }
    public void setSampleObjectItems(Set<SampleObjectItem> sampleObjectItems) {
        this.sampleObjectItems = sampleObjectItems;
    }
    @Override
    public String toString()
    {
        String sampleObjectItemsStr = "";
        // A null item set prints as {none}; for example, name "X" with no items gives "X,
        // items:{none}".
        if (sampleObjectItems == null)
        {
            sampleObjectItemsStr = "{none}";
        }
        else
        {
        	sampleObjectItemsStr = sampleObjectItems.toString();
        }
        return getName() + ", items:" + sampleObjectItemsStr;
    }
}

/*
 * Wraps a list of SubscriberInfoBean as a single JAXB root element for list responses.
 */
package com.netflix.eventbus.resource;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Subscribers {

    private List<SubscriberInfoBean> subscribers;

    /**
     * This constructor is used by JAXB binding.
     */
    public Subscribers() {
    }

    public Subscribers(List<SubscriberInfoBean> subscribers) {
        this.subscribers = subscribers;
    }

    public List<SubscriberInfoBean> getSubscribers() {
        return subscribers;
    }

    public void setSubscribers(List<SubscriberInfoBean> subscribers) {
        this.subscribers = subscribers;
    }
}

/*
 * A flat JAXB view of one SubscriberInfo and its filters, used when subscribers are listed. All
 * fields are copied when the bean is constructed, so later changes to the subscriber do not show
 * up in it.
 */
package com.netflix.eventbus.resource;

import com.netflix.eventbus.spi.SubscriberInfo;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * JSON view of one subscriber method. Its id names it in the /subscribers/{subId}/filters paths.
 */
@XmlRootElement
public class SubscriberInfoBean {

    /**
     * The id is the SubscriberInfo hash in lower-case hex.
     */
    private String id;
    private String name;
    private String subscriberClass;
    private String subscriberMethod;
    private String eventType;
    private EventFilters filters;

    /**
     * This constructor is used by JAXB binding.
     */
    public SubscriberInfoBean() {
    }

    public SubscriberInfoBean(SubscriberInfo subscriberInfo, EventFilters filters) {
        this.name = subscriberInfo.getName();
        // This records the runtime class of the instance, which can be a subclass of the class
        // that declares the method.
        this.subscriberClass = subscriberInfo.getSubscriberInstance().getClass().getName();
        this.subscriberMethod = subscriberInfo.getSubscriberMethod().getName();
        this.eventType = subscriberInfo.getEventType().getName();
        // Integer.toHexString treats the hash as unsigned: 255 gives "ff" and -1 gives "ffffffff".
        // The hash mixes the method, the identity hash of the instance and the event type.
        this.id = Integer.toHexString(subscriberInfo.hashCode());
        this.filters = filters;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubscriberClass() {
        return subscriberClass;
    }

    public void setSubscriberClass(String subscriberClass) {
        this.subscriberClass = subscriberClass;
    }

    public String getSubscriberMethod() {
        return subscriberMethod;
    }

    public void setSubscriberMethod(String subscriberMethod) {
        this.subscriberMethod = subscriberMethod;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public EventFilters getFilters() {
        return filters;
    }

    public void setFilters(EventFilters filters) {
        this.filters = filters;
    }
}

package com.netflix.eventbus.resource;

import com.netflix.eventbus.spi.SubscriberInfo;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Subscriber ids handed out by the subscriber listing, for the lookups of later requests.
 */
public class SubscriberInfoCache {

    private final ConcurrentHashMap<String, SubscriberInfo> byId = new ConcurrentHashMap<String, SubscriberInfo>();

    public void addSubscriberInfo(String id, SubscriberInfo subscriberInfo) {
        byId.put(id, subscriberInfo);
    }

    /**
     * @throws MissingResourceException if no listing has returned this id.
     */
    public SubscriberInfo getSubscriberMethod(String id) throws MissingResourceException {
        SubscriberInfo subscriberInfo = null == id ? null : byId.get(id);
        if (null == subscriberInfo) {
            throw new MissingResourceException("Subscriber", id);
        }
        return subscriberInfo;
    }
}

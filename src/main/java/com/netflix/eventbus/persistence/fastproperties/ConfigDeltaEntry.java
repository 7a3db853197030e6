/*
 * Describes one change to apply: an add or delete of the filters in data at the place named by
 * key. It also carries the event class and subscriber resolved while the delta is built.
 */
package com.netflix.eventbus.persistence.fastproperties;

import com.google.common.base.Preconditions;
import com.netflix.eventbus.persistence.Key;
import com.netflix.eventbus.persistence.PersistedData;
import com.netflix.eventbus.spi.SubscriberInfo;

class ConfigDeltaEntry {

    public enum Type {
        Add, Delete
    }

    private final Type type;
    private final Key key;
    private final PersistedData data;
    /**
     * Set by ConfigDelta.Builder only for subscriber-level keys; stays null for event-level ones.
     */
    private SubscriberInfo subscriberInfo;
    /**
     * Null until the builder resolves the key's event class name.
     */
    private Class<?> eventClass;

    /**
     * Type, key and data are required; a null for any of them throws NullPointerException.
     */
    ConfigDeltaEntry(Type type, Key key, PersistedData data) {
        Preconditions.checkNotNull(key);
        Preconditions.checkNotNull(data);
        Preconditions.checkNotNull(type);
        this.type = type;
        this.key = key;
        this.data = data;
    }

    Type getType() {
        return type;
    }

    Key getKey() {
        return key;
    }

    PersistedData getData() {
        return data;
    }

    SubscriberInfo getSubscriberInfo() {
        return subscriberInfo;
    }

    Class<?> getEventClass() {
        return eventClass;
    }

    void setSubscriberInfo(SubscriberInfo subscriberInfo) {
        this.subscriberInfo = subscriberInfo;
    }

    void setEventClass(Class<?> eventClass) {
        this.eventClass = eventClass;
    }

    @Override
    public String toString() {
        // Leaves out the resolved class and subscriber, so logs show only what came from the
        // properties.
        final StringBuilder sb = new StringBuilder("ConfigDeltaEntry{");
        sb.append("type=").append(type);
        sb.append(", key=").append(key);
        sb.append(", data=").append(data);
        sb.append('}');
        return sb.toString();
    }
}

/*
 * Identifies where a set of persisted filters attaches: to an event type alone, or to one
 * subscriber method (class plus method name) of an event type. The constructor chosen fixes the
 * attachment point. equals and hashCode cover all four fields, so keys built from the same names
 * are equal and hash alike.
 */
package com.netflix.eventbus.persistence;

/**
 * Where persisted filters attach: to an event type, or to one subscriber method of an event type.
 */
public class Key {

    public enum AttachmentPoint {
        Subscriber("subscriber"),
        Event("event");

        private final String displayName;

        AttachmentPoint(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * @throws IllegalArgumentException for an unknown name.
         */
        public static AttachmentPoint fromDisplayName(String displayName) {
            // The name is matched without regard to case, so "EVENT" and "event" both give Event.
            for (AttachmentPoint point : values()) {
                if (point.displayName.equalsIgnoreCase(displayName)) {
                    return point;
                }
            }
            throw new IllegalArgumentException("Unknown attachment point: " + displayName);
        }
    }

    private final AttachmentPoint attachmentPoint;
    private final String eventClassName;
    private final String subClassName;
    private final String subMethodName;

    /**
     * The arguments come in the order subscriber class, method, event class, which differs from
     * the order of the fields.
     */
    public Key(String subClassName, String subMethodName, String eventClassName) {
        this.attachmentPoint = AttachmentPoint.Subscriber;
        this.subClassName = subClassName;
        this.subMethodName = subMethodName;
        this.eventClassName = eventClassName;
    }

    /**
     * An event key leaves both subscriber fields null, and equals and hashCode treat null as a
     * value of its own.
     */
    public Key(String eventClassName) {
        this.attachmentPoint = AttachmentPoint.Event;
        this.eventClassName = eventClassName;
        this.subClassName = null;
        this.subMethodName = null;
    }

    public AttachmentPoint getAttachmentPoint() {
        return attachmentPoint;
    }

    public String getEventClassName() {
        return eventClassName;
    }

    public String getSubClassName() {
        return subClassName;
    }

    public String getSubMethodName() {
        return subMethodName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Key)) {
            return false;
        }
        Key key = (Key) o;
        // The event class name is compared without a null check, so every key is expected to have
        // one.
        return attachmentPoint == key.attachmentPoint && eventClassName.equals(key.eventClassName)
               && (subClassName == null ? key.subClassName == null : subClassName.equals(key.subClassName))
               && (subMethodName == null ? key.subMethodName == null : subMethodName.equals(key.subMethodName));
    }

    @Override
    public int hashCode() {
        // This is the usual 31-multiplier hash; a null subscriber field adds 0, which matches how
        // equals treats null.
        int result = attachmentPoint.hashCode();
        result = 31 * result + eventClassName.hashCode();
        result = 31 * result + (subClassName != null ? subClassName.hashCode() : 0);
        result = 31 * result + (subMethodName != null ? subMethodName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // For example, a subscriber key gives "Key{Subscriber, event=a.E, subscriber=a.S.onE}",
        // while an event key gives "Key{Event, event=a.E}".
        return "Key{" + attachmentPoint + ", event=" + eventClassName
               + (subClassName == null ? "" : ", subscriber=" + subClassName + "." + subMethodName) + '}';
    }
}

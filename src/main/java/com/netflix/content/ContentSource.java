package com.netflix.content;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The definitions of content sources.
 *
 */
public enum ContentSource {
    BASIC(0), STE(1), NFX(2), EPX(3);

    private final int value_;
    /**
     * Filled by the static block, since enum constructors cannot reach this field. Values must
     * stay distinct, or a later constant replaces an earlier one.
     */
    private static final Map<Integer, ContentSource> lookup = new HashMap<Integer, ContentSource>();
    public static final Set<ContentSource> ALL_VALUES;

    static {
        EnumSet<ContentSource> av = EnumSet.allOf(ContentSource.class);
        // An unmodifiable view over the EnumSet, iterated in declaration order.
        ALL_VALUES = Collections.unmodifiableSet(av);

        for (ContentSource cs : EnumSet.allOf(ContentSource.class)) {
            lookup.put(cs.getValue(), cs);
        }
    }

    /**
     * Constructor.
     * @param value The int representation of the content source.
     */
    private ContentSource(int value) {
        value_ = value;
    }

    /**
     * return value for this ContentSource
     *
     * @return the integer value that corresponds to this ContentSource
     */
    public int getValue() {
        return value_;
    }

    /**
     * given an Integer, return the corresponding ContentSource enumeration
     *
     * @param value the Integer value for which to find the ContentSource
     * @return the ContentSource associated with this value
     * @throws IllegalArgumentException if no ContentSource exists for the value provided
     */
    public static ContentSource toContentSource(final Integer value) {
        final ContentSource cs = lookup.get(value);
        if (cs != null) {
            return cs;
        }
        // An unknown value ends in IllegalArgumentException, never null.
        throw new IllegalArgumentException("No Enum const " + ContentSource.class.getSimpleName() + " with value " + value.toString());
    }

    /**
     * given the name of a source return the associated ContentSource enum
     *
     * @param name the name of the source, in uppercase (e.g. BASIC, STE, NFX)
     * @return the ContentSource enum associated with the name
     * @throws IllegalArgumentException if no enum matches the given name
     */
    public static ContentSource toContentSource(String name) {
        // Case-sensitive exact match on the constant name. A null name or "basic" matches nothing
        // and throws IllegalArgumentException.
        for (ContentSource type : ALL_VALUES) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        throw new IllegalArgumentException("No Enum const " + ContentSource.class.getSimpleName() + '.' + name);
    }
}

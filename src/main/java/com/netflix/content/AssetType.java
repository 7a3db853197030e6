/*
 * Enumerates asset kinds, each with a numeric code, a short name and a description, and resolves a
 * kind from its code, constant name or description by a linear scan over ALL_VALUES, throwing
 * IllegalArgumentException when nothing matches.
 */
package com.netflix.content;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum AssetType {
    PRIMARY(1, "Primary", "Primary"),
    ASSISTIVE(2, "Assistive", "Assistive"),
    OTHER(3, "Director", "Director's Commentary"),
    TRAILER(4, "Trailer", "Trailer for Viewable"),
    FORCED(5, "Forced", "Forced");

    /**
     * Unmodifiable view of every constant, built once in the static block; all three lookup
     * methods scan it.
     */
    public static final Set<AssetType> ALL_VALUES;
    static {
        EnumSet<AssetType> av = EnumSet.allOf(AssetType.class);
        ALL_VALUES = Collections.unmodifiableSet(av);
    }

    private final int _value;
    private final String _name;
    private final String _description;

    private AssetType(final int value, final String name, final String description) {
        _value = value;
        _name = name;
        _description = description;
    }

    public int getValue() {
        return _value;
    }

    public String getDescription() {
        return _description;
    }

    public String getName() {
	return _name;
    }

    /**
     * Compares each code with the unboxed value, so 3 yields OTHER, while a null value throws
     * NullPointerException on the first comparison.
     */
    public static AssetType toAssetType(Integer value) {
        for (AssetType type : ALL_VALUES) {
            if (type.getValue() == value) {
                return type;
            }
        }

        throw new IllegalArgumentException("No Enum const AssetType." + value);
    }

    /**
     * Matches the constant name, case-sensitively, not the short name: "OTHER" finds OTHER while
     * "Director" throws.
     */
    public static AssetType toAssetType(String name) {
        for (AssetType type : ALL_VALUES) {
            if (type.name().equals(name)) {
                return type;
            }
        }

        throw new IllegalArgumentException("No Enum const AssetType." + name);
    }

    /**
     * Ignores case, so "trailer for viewable" returns TRAILER.
     */
    public static AssetType fromDescription(final String description) {
        for (AssetType type : ALL_VALUES) {
            if (type.getDescription().equalsIgnoreCase(description)) {
                return type;
            }
        }

        throw new IllegalArgumentException("No Enum const for: " + description);
    }
}

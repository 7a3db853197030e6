/*
 * Enumerates DRM types, each with a display name and a numeric id, and resolves either value back
 * to a constant. A static map built at class load keys every constant by its display name.
 * fromString reads that map directly, while fromID scans its values. Each constant also carries a
 * read-only collection of component types, which here holds just the constant itself.
 */
package com.netflix.content;

import com.netflix.sysutil.ArgCheck;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum DRMType {

    WMDRM10("WMDRM10", 2),
    PLAYREADY("PlayReady", 3),
    AACS_BLURAY("BluRay", 4),
    SESSION_DH1("SessionDH1", 5),
    NONE("None", 1),

    // uses an id outside the range of the real DRM types
    UNKNOWN("UNKNOWN", -1);


    private static final Map<String, DRMType> lookupMap;
    static {
        lookupMap = new HashMap<String, DRMType>(DRMType.values().length);
        for (DRMType type : DRMType.values()) {
            lookupMap.put(type.getTypeName(), type);
        }
    }

    /**
     * Matching is exact and case-sensitive against display names. So "PlayReady" yields PLAYREADY,
     * while "PLAYREADY" or any unlisted name yields null rather than an exception.
     */
    public static DRMType fromString(String drmTypeName) {
        ArgCheck.nullArgCheck("fromString", drmTypeName, "Version expected to be non-null");
        return lookupMap.get(drmTypeName);
    }

    /**
     * A null or unmatched id throws IllegalArgumentException. UNKNOWN is found by id -1 like any
     * other constant, and fromID(3) returns PLAYREADY.
     */
    public static DRMType fromID(Integer drmTypeID) {
        if (drmTypeID != null) {
            for (final DRMType drmType : lookupMap.values()) {
                if (drmType.drmTypeID == drmTypeID) {
                    return drmType;
                }
            }
        }
        throw new IllegalArgumentException("No such DRMType for id: " + drmTypeID);
    }

    /**
     * Builds a DRM type; without component types the type is its own only composite.
     * @param drmTypeName Displayable string value
     */
    DRMType(String drmTypeName, int id, DRMType ... componentDRMTypes) {
        assert drmTypeName != null : "DRM type name expected to be non-null.";
        this.drmTypeName = drmTypeName;
        this.drmTypeID = id;
        // No constant here passes component types, so every one takes this branch and reports
        // itself as its only composite.
        if (null == componentDRMTypes || componentDRMTypes.length <= 0) {
            this.compositeDRMs = Collections.unmodifiableCollection(Collections.singleton(this));
        } else {
            this.compositeDRMs = Collections.unmodifiableCollection(Arrays.asList(componentDRMTypes));
        }
    }

    public final Collection<DRMType> getCompositeDRMTypes() {
        return compositeDRMs;
    }

    public final String getTypeName() {
        return drmTypeName;
    }

    @Override
    public String toString() {
        return drmTypeName;
    }

    private final String drmTypeName;
    private final int drmTypeID;
    private final Collection<DRMType> compositeDRMs;
}

package com.netflix.membership;

import java.util.EnumSet;

/**
 * Attributes of a membership, stored as a comma-separated list of their names.
 */
public enum MembershipAttribute {
    STREAMING,
    DVD,
    HD;

    /**
     * Parses a comma-separated list of names. Blank entries and unknown names are skipped; null or
     * empty text gives an empty set.
     */
    public static EnumSet<MembershipAttribute> fromCSV(String csv) {
        EnumSet<MembershipAttribute> set = EnumSet.noneOf(MembershipAttribute.class);
        if (csv == null) {
            return set;
        }
        for (String name : csv.split(",")) {
            name = name.trim();
            if (name.length() == 0) {
                continue;
            }
            try {
                set.add(valueOf(name));
            } catch (IllegalArgumentException e) {
                // unknown attribute names are ignored
            }
        }
        return set;
    }
}

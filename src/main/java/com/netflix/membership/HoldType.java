package com.netflix.membership;

import java.util.EnumSet;

/**
 * Holds that can be placed on a customer. Each hold is stored by its integer id (the hold and
 * dated_hold columns); some holds block instant watching.
 */
public enum HoldType {
    PAYMENT(1, true),
    FRAUD(2, true),
    ACCOUNT_REVIEW(3, true),
    CUSTOMER_SERVICE(4, false);

    private final int id;
    private final boolean blocksInstantWatch;

    private HoldType(int id, boolean blocksInstantWatch) {
        this.id = id;
        this.blocksInstantWatch = blocksInstantWatch;
    }

    public int intValue() {
        return id;
    }

    /**
     * Converts a stored id back to its hold; an unknown id throws IllegalArgumentException.
     */
    public static HoldType valueOf(int id) {
        for (HoldType h : values()) {
            if (h.id == id) {
                return h;
            }
        }
        throw new IllegalArgumentException("Unknown hold type id: " + id);
    }

    /**
     * True when any of the given holds blocks instant watching.
     */
    public static boolean isBlockingInstantWatch(EnumSet<HoldType> holds) {
        for (HoldType h : holds) {
            if (h.blocksInstantWatch) {
                return true;
            }
        }
        return false;
    }
}

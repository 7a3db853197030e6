package com.netflix.membership;

/**
 * Membership status of an account, stored by its integer value (the membership_status column).
 */
public enum MembershipStatus {
    NEVER_MEMBER(0),
    CURRENT_MEMBER(1),
    ACCOUNT_HOLD_MEMBER(2);

    private final int value;

    private MembershipStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Converts a stored value back to its status; an unknown value throws IllegalArgumentException.
     */
    public static MembershipStatus getMembershipStatus(int value) {
        for (MembershipStatus s : values()) {
            if (s.value == value) {
                return s;
            }
        }
        throw new IllegalArgumentException("Unknown membership status: " + value);
    }
}

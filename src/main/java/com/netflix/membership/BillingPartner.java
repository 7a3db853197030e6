package com.netflix.membership;

/**
 * Who bills the account, stored by its integer value (the billing_partner column). An iTunes
 * partner also needs a billing partner index.
 */
public enum BillingPartner {
    DIRECT(0, false),
    ITUNES(1, true);

    private final int value;
    private final boolean itunesPartner;

    private BillingPartner(int value, boolean itunesPartner) {
        this.value = value;
        this.itunesPartner = itunesPartner;
    }

    public int getValue() {
        return value;
    }

    public boolean isItunesPartner() {
        return itunesPartner;
    }

    /**
     * Converts a stored value back to its partner; an unknown value throws IllegalArgumentException.
     */
    public static BillingPartner getBillingPartner(int value) {
        for (BillingPartner p : values()) {
            if (p.value == value) {
                return p;
            }
        }
        throw new IllegalArgumentException("Unknown billing partner: " + value);
    }
}

package com.netflix.tracking;

import java.util.EnumSet;

/**
 * Enumeration of valid values for the Hume tracking_cd cookie "A=" parameter.
 *
 * These values represent locations in UWI where hume tracking codes can be set from.
 */
public enum AccountInformationSource
{

    GIFT("G"),
    /**
     * This shares "G" with GIFT. fromCode("G") returns GIFT, because ALL iterates in declaration
     * order, so fromCode never yields MULTIPLE_GIFT.
     */
    MULTIPLE_GIFT("G"),
    SIGNUP("S"),
    UNKNOWN("U"),
    REJOIN("R"),
    ACCOUNT("A"), // promo activation from the account invite page
    FEEDS("F"), // signup from RSS
    BATCH("B"), // account information change via batch plan modification

    // Consoles
    XBOX("XBOX"), // signup via xbox console
    PS3("PS3"), // signup via PS3 without NWN
    PS3WN("PS3WN"), // signup via PS3 with NWN
    WII("WII"), // signup via wii console

    ;

    private static final EnumSet<AccountInformationSource> ALL = EnumSet.allOf(AccountInformationSource.class);
    private String value;

    /**
     * Get the code value for this enum
     *
     * @return String
     */
    public String getValue()
    {
        return value;
    }

    AccountInformationSource(String value)
    {
        this.value = value;
    }

    /**
     * Leaves out MULTIPLE_GIFT, UNKNOWN, ACCOUNT, FEEDS and BATCH. ANY_GIFT_OR_SIGNUP adds only
     * MULTIPLE_GIFT.
     */
    private static final EnumSet<AccountInformationSource> INDIVIDUAL_GIFT_OR_SIGNUP =
            EnumSet.of(GIFT, SIGNUP, REJOIN, XBOX, PS3, PS3WN, WII);

    private static final EnumSet<AccountInformationSource> ANY_GIFT_OR_SIGNUP =
            EnumSet.of(GIFT, MULTIPLE_GIFT, SIGNUP, REJOIN, XBOX, PS3, PS3WN, WII);

    /**
     * Is this an individual gift or signup?
     *
     * @return boolean
     */
    public boolean isIndividualGiftOrSignup()
    {
        return INDIVIDUAL_GIFT_OR_SIGNUP.contains(this);
    }

    /**
     * Is this any gift or signup?
     *
     * @return boolean
     */
    public boolean isAnyGiftOrSignup()
    {
        return ANY_GIFT_OR_SIGNUP.contains(this);
    }

    /**
     * Get an AccountInformationSource by its code value
     *
     * @param code String; not null
     * @return        AccountInformationSource
     * @throws IllegalArgumentException   if the code doesn't match a known code
     */
    public static AccountInformationSource fromCode(final String code)
    {
        for (AccountInformationSource source : ALL)
        {
            // Matching ignores case, so "ps3wn" finds PS3WN. A null code matches nothing and ends
            // in the exception below.
            if (source.getValue().equalsIgnoreCase(code))
            {
                return source;
            }
        }
        throw new IllegalArgumentException("Unknown code " + code);
    }

}

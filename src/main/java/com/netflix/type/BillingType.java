package com.netflix.type;

/**
 * The Type which a Stripe may have used as Billing Entry
 */
public enum BillingType
{

    SUBSCRIPTION_CHARGE("S"),
    PRORATED_PLAN_CHANGE_CHARGE("U"),
    GIFT_CHARGE("G"),
    RENT_TO_BY_CHARGE("B"),
    CREDIT("C"),
    PREVIOUSLY_VIEWED_DVD("P")
    ;

    /**
     * These one-letter codes are all distinct, so getTypeFromDBValue maps each code to exactly one
     * constant.
     */
    String dbValue;

    BillingType(String dbValue)
    {
       this.dbValue = dbValue;
    }

    /**
     *  Returns String representation of BillingType
     *
     * @return String
     */
    public String getDbValue()
    {
        return dbValue;
    }

    /**
     *  Returns the type Matching the passed in typeString.
     *
     * @param typeString if this is not a valid BillingType a IllegalArgumentException will be thrown
     * @return           BillingType
     * @throws java.lang.IllegalArgumentException
     */
    public static BillingType getType(final String typeString) throws IllegalArgumentException
    {
        // Matches the constant name, for example "GIFT_CHARGE", not its code "G". Case must match
        // exactly.
        for (BillingType billingType: BillingType.values())
        {
            String type = billingType.name();
            if (type.equals(typeString))
            {
                return billingType;
            }
        }
        throw new IllegalArgumentException("Passed in value is not a valid billingType " + typeString);
    }

    /**
     *  Returns the type whose DB value matches the passed in typeString.
     *
     * @param typeString if this is not a valid DB value a IllegalArgumentException will be thrown
     * @return           BillingType
     * @throws java.lang.IllegalArgumentException
     */
    public static BillingType getTypeFromDBValue(final String typeString) throws IllegalArgumentException
    {
        for (BillingType billingType: BillingType.values())
        {
            // Case-sensitive. A null or unknown code falls through to the exception.
            if (billingType.dbValue.equals(typeString))
            {
                return billingType;
            }
        }
        throw new IllegalArgumentException("Passed in value is not a valid billingType " + typeString);
    }

}

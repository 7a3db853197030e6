/*
 * Collects the integer and string constants used by gift subscription code handling: result codes,
 * order sources, payment methods, sale limits, URL parameter names and tracking values. They live
 * on an interface, so a class that implements it can use them unqualified. The numbers are reused
 * across groups: -1 is both INVALID_CODE and GIFT_CODE_INVALID, and -25 is both EXPIRED and
 * GIFT_CODE_NO_CONTACT_STATE. A code therefore means something only together with the group it
 * came from.
 */
package com.netflix.apputils;

public interface GiftSubscriptionConstants {
	
	// Error response codes for gift membership purchases
	public final static String GIFT_CODE_ERROR = "The code you entered is not valid. The code may have been entered incorrectly. Please try again. ";
	
	/**
	 * Zero means the member gift is valid. Every other outcome in this group is a negative value
	 * from -1 to -8.
	 */
	public final static int MEMBER_GIFT_VALID = 0;
	public final static int INVALID_CODE = -1;
	public final static int MEMBER_GIFT_CONVERT = -2;
	public final static int MEMBER_GIFT_DISCOUNT = -3;
	public final static int MEMBER_NOT_ELIGIBLE = -4;
	public final static int VALIDATE_APPLY_ERROR = -5;
	public final static int INVALID_COUNTRY = -6;
	public final static int MEMBER_GIFT_CREDIT = -7;
	public final static int MEMBER_GIFT_CONVERT_CREDIT = -8;
		
	// Gift order source constants
	public final static int ORDER_SOURCE_TOOL = 0;
	public final static int ORDER_SOURCE_WEB = 1;
	public final static int ORDER_SOURCE_WEB_MULTIPLE = 2;
	public final static int ORDER_SOURCE_BULK = 3;
	public final static int ORDER_SOURCE_RETAIL = 4;
	        
	/**
	 * Stands far below the other negative codes, so it cannot be confused with any member gift
	 * result.
	 */
	public final static int NO_EMAIL_ADDRESS = -100;
	
	// A Payment method code
	public final static int PAY_METHOD_NF_CC = 1;
	public final static int PAY_METHOD_CUST_CC = 2;
	public final static int PAY_METHOD_INV_DOP = 3;
	public final static int PAY_METHOD_INV_NET30 = 4;
	public final static int PAY_METHOD_INV_ON_USE = 5;
	public final static int PAY_METHOD_INV_INACTIVE = 6;
	public final static int PAY_METHOD_RETAIL = 7;
	
	/**
	 * These values start at 1, so 0 is not a sale limit here.
	 */
	public final static int SALE_LIMIT_WEB = 1;
	public final static int SALE_LIMIT_WEB_MULTI =2;
	public final static int SALE_LIMIT_CORP = 3;
	public final static int SALE_LIMIT_UNUSED = 4;

	
	/**
	 * Shares the value 0 with MEMBER_GIFT_VALID and GIFT_CODE_VALID_. Zero means success in each
	 * group.
	 */
	public final static int FULL_SUCCESS = 0;
	
	/** Unexpected exception occurred. */
	public final static int UNKNOWN_ERROR = -1024;
	
	/** Corporate gift code was not found. */
	public final static int CODE_NOT_FOUND = -21;
	
	/** Corporate gift code has already been used. */
	public final static int ALREADY_USED = -22;

	/** Gift order has already been canceled. */
	public final static int ALREADY_CANCELED = -23;
	
	/** Corporate gift code has expired. */
	public final static int EXPIRED = -25;
	
	/** Corporate gift order did not have all gift codes voided during cancelation. */
	public final static int NOT_ALL_VOIDED = -26;
	
	/** Not a gift sale order. */
	public final static int NOT_GIFT_SALE_ORDER = -27;
	
	/** Not a corporate gift order. */
	public final static int NOT_CORPORATE_GIFT_ORDER = -28;

	/** Retail Gift Codes */
	public final static int GIFT_CODE_VALID_ = 0;
	public final static int GIFT_CODE_INVALID = -1;
	public final static int GIFT_CODE_PROMO_EXPIRED = -2;
	public final static int GIFT_CODE_ALREADY_USED = -3;
	public final static int GIFT_CODE_PROMO_NOT_MARQUEE = -4;
	public final static int GIFT_CODE_BAD_ATTRIBUTES = -7;
	public final static int GIFT_CODE_EXPIRED = -8;
	public final static int GIFT_CODE_ON_HOLD = -9;
	public final static int GIFT_CODE_VOIDED = -10;
	public final static int GIFT_CODE_NOT_GIFT_CODE = -11;
	public final static int GIFT_CODE_NOT_VALID_COUNTRY = -12;
	public final static int GIFT_CODE_GC_PRICE_LIMIT = -13;
	public final static int GIFT_CODE_GENERATION_FAILED = -16;
	public final static int GIFT_CODE_ORDER_FAILED = -17;
	public final static int GIFT_CODE_NO_MOP_ROW = -18;
	public final static int GIFT_CODE_CREDIT_CARD_EXPIRED = -19;
	public final static int GIFT_CODE_NO_CONTACT_ROW = -20;
	/**
	 * This value sits in the retail group but fills the gap between ALREADY_CANCELED (-23) and
	 * EXPIRED (-25) in the corporate codes.
	 */
	public final static int UPDATE_FAILED = -24;
	/**
	 * This value equals EXPIRED, and the next three likewise equal NOT_ALL_VOIDED,
	 * NOT_GIFT_SALE_ORDER and NOT_CORPORATE_GIFT_ORDER.
	 */
	public final static int GIFT_CODE_NO_CONTACT_STATE = -25;
	public final static int GIFT_CODE_BUYER_VALIDATION_FAILED = -26;
	public final static int GIFT_CODE_PROMO_BAD = -27;
	public final static int GIFT_CODE_PRICE_MISMATCH = -28;
	public static final int GIFT_CODE_ALREADY_AUTH = -29;
	public static final int GIFT_CODE_ALREADY_PAID = -30;

	/** Member Gift Codes */
	public final static int GIFT_CODE_NOT_MEMBER = -101;
	/**
	 * Member codes start at -100 and below, outside the retail range of -1 to -30.
	 */
	public final static int GIFT_CODE_EXISTING_GIFT = -102;
	public final static int GIFT_CODE_EXITING_DISCOUNT = -103;
	public final static int GIFT_CODE_MISMATCHED_COUNTRY = -104;
	public final static int GIFT_CODE_RESTRICTED_PLAN = -105;

	/**
	 * Single-letter prefixes that tell gift, retail card and SUPC codes apart.
	 */
	public final static String GIFT_CODE_PREFIX = "G";
	public final static String RETAIL_CARD_PREFIX = "R";
	public final static String SUPC_PREFIX = "M";
	
	/**
	 * Holds the same "G" as GIFT_CODE_PREFIX, but the two are separate constants.
	 */
	public final static String CC_AUTH_PRODUCT_TYPE = "G";
	
	/**
	 * Names of URL query parameters, for the tracking id and the gift code.
	 */
	public final static String GIFT_TRACKING_URL_PARAM = "gctrkid";
	public final static String GIFT_CODE_PARAM = "code";
	
    // Gift Tracking Constants
    public static final int MEMBER_GIFT_REASON_ID = 5;
    public static final int PLAN_CHG_SRC_TRACKING = 60751075;
	public static final int INT_NO_CHANGE = 100;
	public static final int INT_IMMEDIATE_UPGRADE = 101;
	public static final int INT_DEFERRED_UPGRADE = 102;
	public static final int INT_DEFERRED_DOWNGRADE = 103;
	public static final int INT_DEFERRED_PRICE_CHANGE= 104;

    /**
     * A counter name, used as a string key rather than a numeric code.
     */
    public static final String COUNTER_GIFT_DECRYPTION_FAILURE = "GIFT.decryption.failure";
}

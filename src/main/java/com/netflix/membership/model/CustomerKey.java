/*
 * Holds up to four identifiers: customer id and GUID, account id and GUID. It converts them to and
 * from URL-safe base64 text of name=value pairs joined by '&'. The fields are final and are set
 * only by the constructors. One constructor fills the GUIDs and the owning account by looking them
 * up in subscriber data. equals and hashCode cover all four fields. isSameCustomer also accepts a
 * shared non-null customer id or GUID.
 */
package com.netflix.membership.model;

import com.google.common.base.Objects;
import com.netflix.custeng.subscriber.model.Account;
import com.netflix.custeng.subscriber.model.Customer;
import com.netflix.platform.util.Base64Util;
import com.netflix.platform.util.NameValuePairMapUtil;

import java.util.Collections;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

/**
 * <p/>
 * Key identifying a customer in the subscriber data. It is encoded as URL-safe base 64 name/value pairs
 * rather than exposing the internal customer ID (which can be negative); a plain numeric string is
 * still accepted as a customer ID.
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name="CustomerKey")
public class CustomerKey implements Cloneable {

    /**
     * These pair names are written by toUrlSafeBase64 and read back by the String constructor, so
     * both must use the same names.
     */
    private static final String CUSTOMER_ID_NAME = "ci";
    private static final String CUSTOMER_Guid_NAME = "cg";
    private static final String ACCOUNT_ID_NAME = "ai";
    private static final String ACCOUNT_Guid_NAME = "ag";

    private final Long customerId;
    private final String customerGUID;
    private final Long accountId;
    private final String accountGUID;

    public CustomerKey() {
        customerId = null;
        accountId = null;
        customerGUID = null;
        accountGUID = null;
    }

    /**
     * subscriberData is used without a null check. The account id is the customer's account owner
     * id, and the account GUID comes from looking that owner up in the same data. If the customer
     * is not found, only customerId is set.
     */
    public CustomerKey(Long customerId, Account subscriberData) {
        this.customerId = customerId;

        Customer customer = subscriberData.getCustomerById(this.customerId);
        if(customer != null) {
            this.customerGUID = customer.getGUID();
            this.accountId = customer.getAccountOwnerID();

            customer = subscriberData.getCustomerById(this.accountId);
            if(customer != null) {
                this.accountGUID = customer.getGUID();
            } else {
                this.accountGUID = null;
            }
        } else {
            this.accountId = null;
            this.customerGUID = null;
            this.accountGUID = null;
        }
    }

    public CustomerKey(String base64) {
        String val, base64Trimmed;
        Map<String, String> pairs;

        // The leading minus is stripped only for the numeric test, and Long.valueOf parses the
        // untrimmed text. For example, "-42" passes as "42" and yields customer id -42.
        if(base64 != null && !base64.isEmpty() && base64.charAt(0) == '-') {
            base64Trimmed = base64.substring(1);
        } else {
            base64Trimmed = base64;
        }
        // isNumeric accepts only digits, so text like "+5" or "12a" goes to base64 decoding. A
        // digit string outside the long range throws NumberFormatException.
        if(StringUtils.isNotEmpty(base64Trimmed) && StringUtils.isNumeric(base64Trimmed)) {
            this.customerId = Long.valueOf(base64);
            this.customerGUID = null;
            this.accountId = null;
            this.accountGUID = null;
        } else {
            // Any other text is decoded as base64 name=value pairs. A missing name leaves its
            // field null, empty text gives the empty key, and a non-numeric "ci" or "ai" value
            // throws NumberFormatException.
            val = Base64Util.decode(base64);
            pairs = "".equals(val) ? Collections.<String, String>emptyMap() : NameValuePairMapUtil.simpleNameValueParse(val);
            this.customerId = getAsLong(pairs.get(CUSTOMER_ID_NAME));
            this.accountId = getAsLong(pairs.get(ACCOUNT_ID_NAME));
            this.customerGUID = pairs.get(CUSTOMER_Guid_NAME);
            this.accountGUID =pairs.get(ACCOUNT_Guid_NAME);
        }
    }

    private Long getAsLong(String s) {
        return s == null ? null : Long.valueOf(s);
    }


    public CustomerKey(Long customerId, String customerGUID, Long accountId, String accountGUID) {
        this.customerId = customerId;
        this.customerGUID = customerGUID;
        this.accountId = accountId;
        this.accountGUID = accountGUID;
    }


    public CustomerKey(final Long customerId, final Long accountId) {
        this(customerId, null, accountId, null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof CustomerKey)) {
            return false;
        }

        final CustomerKey that = (CustomerKey) o;

        return Objects.equal(accountGUID, that.accountGUID) &&
                Objects.equal(accountId, that.accountId) &&
                Objects.equal(customerGUID, that.customerGUID)&&
                Objects.equal(customerId, that.customerId);
    }

    @Override
    public int hashCode() {
        // Mixes the four fields in a different order from equals, but it covers the same fields,
        // so equal keys always hash alike.
        int result = Objects.hashCode(customerId);
        result = 31 * result + Objects.hashCode(customerGUID);
        result = 31 * result + Objects.hashCode(accountId);
        result = 31 * result + Objects.hashCode(accountGUID);
        return result;
    }

    // Appends name=value, separated by '&', when the value is not null.
    private void addParam(StringBuilder sb, String name, Object value) {
        if(value != null) {
            if(sb.length() > 0) {
                sb.append('&');
            }
            sb.append(name).append('=').append(value);
        }
    }

    /**
     * Pairs are written in the fixed order ci, cg, ai, ag, and null fields are skipped. For
     * example, customer id 42 and account id 7 give "ci=42&ai=7" before URL-safe base64 encoding.
     */
    public String toUrlSafeBase64() {
        final StringBuilder val = new StringBuilder();

        addParam(val, CUSTOMER_ID_NAME, customerId);
        addParam(val, CUSTOMER_Guid_NAME, customerGUID);
        addParam(val, ACCOUNT_ID_NAME, accountId);
        addParam(val, ACCOUNT_Guid_NAME, accountGUID);

        return Base64Util.encode(val.toString(), true);
    }

    @Override
    public String toString() {
        // Returns the encoded form, so logs show base64 text rather than readable field values.
        return toUrlSafeBase64();
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Builds a new key from the four field values instead of calling super.clone, so it never
        // throws.
        return new CustomerKey(this.customerId, this.customerGUID, this.accountId, this.accountGUID);
    }


    public Long getCustomerId() {
        return customerId;
    }

    public String getCustomerGUID() {
        return customerGUID;
    }

    public Long getAccountId() {
        return accountId;
    }

    public String getAccountGUID() {
        return accountGUID;
    }

    /**
     * Checks in order: full equality, then a non-null customer id shared with that, then a
     * non-null customer GUID shared with that. Account fields count only through equals. For
     * example, (42, null, 7, null) and (42, "g", null, null) match by customer id. that must not
     * be null when this key has a customer id or GUID.
     */
    public boolean isSameCustomer(CustomerKey that) {
        if (this.equals(that)) {
            return true;
        }

        if (this.customerId != null && Objects.equal(this.customerId, that.customerId)) {
            return true;
        }

        if (this.customerGUID != null && Objects.equal(this.customerGUID, that.customerGUID)) {
            return true;
        }

        return false;
    }
}

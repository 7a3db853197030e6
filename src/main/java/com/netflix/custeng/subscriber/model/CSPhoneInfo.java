package com.netflix.custeng.subscriber.model;

import java.util.HashMap;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Represents the Customer Service Phone Numbers
 *
 */
@XmlRootElement(name = "csPhoneInfo")
public class CSPhoneInfo {

    /**
     * JAXB wraps entries as csPhones/csPhoneData. This list is the only state used by equals and
     * hashCode.
     */
    @XmlElement(name = "csPhoneData")
    @XmlElementWrapper(name = "csPhones")
    private List<CSPhoneData> phones;

    /**
     * This is a public field bound directly. The getter is transient, so the element is not bound
     * twice.
     */
    @Deprecated
    @XmlElement(name = "resourceLastModified")
    public String resourceLastModified;

    @Deprecated
    @XmlElement(name = "resourceCacheTTL")
    public Integer resourceCacheTTL;

    /**
     * Possible keys for the {@link CSPhoneData}
     */
    public enum Key {

        /**
         * Lookups by Key use toString, which here is the constant name. Entry keys in the data
         * must match it exactly.
         */
        ACCOUNT_ADDRESS_CHANGE,
        ACCOUNT_ERROR_MULTIPLE_ACCOUNTS,
        ACCOUNT_HOLDS_DISPLAY,
        ACCOUNT_PROBLEMS,
        ACCOUNT_SUB_CHANGE,
        ADDRESS_FORM,
        AUG2008HYBRID_ADDRESS,
        AUG2008HYBRID_B1_PRE_FLOW,
        AUG2008HYBRID_B3_PRE_FLOW,
        AUG2008HYBRID_CONTROL_PICK_PROGRAM,
        AUG2008HYBRID_CONTROL_PRE_FLOW,
        AUG2008HYBRID_J7_PRE_FLOW,
        AUG2008HYBRID_M6B_PRE_FLOW,
        AUG2008HYBRID_M6_PRE_FLOW,
        AUG2008HYBRID_MOP,
        AUG2008HYBRID_ORDER_FINAL,
        AUG2008HYBRID_P1_PICK_PROGRAM,
        AUG2008HYBRID_P6_PICK_PROGRAM,
        AUG2008HYBRID_UNLIMITED_PRE_FLOW,
        CANCEL_040129,
        CANCEL_ACCEPT_OFFER,
        CONTACT_CS,
        CREDIT_CARD_SECURITY_CODE,
        CS_PERFECT_CS_TEST,
        CS_PHONE_SURVEY,
        CS_PHONE_SURVEY_P1,
        CUSTOMER_SERVICE,
        DISASTER_REACTIVATE,
        DISC_PROBLEM,
        DVD_PURCHASE_CONTACT,
        DVD_PURCHASE_REPLACEMENT,
        EMAIL_SURVEY,
        EMAIL_SURVEY_P1,
        GIFT_CARD,
        GIFT_CARD_REDEEM,
        GIFT_PURCHASE_LEARN_MORE,
        GIFT_REDEEM,
        GIFT_REDEEM_LEARN_MORE,
        LOGIN_HELP,
        ORDER_ERROR,
        SETTLEMENT_ERROR,
        SETTLEMENT_HOLD,
        SETTLEMENT_LOGIN,
        SETTLEMENT_NOT_ELIGIBLE,
        SIGNUP_FREE_TRIAL_INFO,
        SIGNUP_HIW,
        SIGNUP_LEARN_MORE,
        SINGLE_PAGE_SIGNUP,
        STB_ACTIVATION,
        STB_MANAGEMENT,
        UH_ONE,
        UK,
        TV_HELP;
    }

    /**
     * Stays null until buildMap runs with a non-null list. It is not part of equals or hashCode.
     */
    private HashMap<String, CSPhoneData> phoneMap;

    /**
     * Returns the resource last modified value.
     *
     * @return the resource last modified value
     */
    @XmlTransient
    public String getResourceLastModified() {
        return this.resourceLastModified;
    }

    public void setResourceLastModified(String value) {
        this.resourceLastModified = value;
    }

    /**
     * Returns the resource cache TTL.
     *
     * @return the resource cache TTL
     */
    @XmlTransient
    public Integer getResourceCacheTTL() {
        return this.resourceCacheTTL;
    }

    public void setResourceCacheTTL(Integer ttl) {
        this.resourceCacheTTL = ttl;
    }

    /**
     * Build a map from phone data of this <code>CSPhoneInfo</code>. {@link #getPhone(Key)} and
     * {@link #getHours(Key)} will return null unless this method is called.
     */
    public void buildMap() {
        // The map is built only once. A later setPhones does not rebuild it, and a null list
        // leaves it null. With duplicate keys, the last entry wins.
        if (phoneMap == null && this.phones != null) {
            phoneMap = new HashMap<String, CSPhoneData>();
            for (CSPhoneData phone : this.phones) {
                // The key is read before it is cleared. Afterwards the list elements carry null
                // keys, so the list alone cannot rebuild the map.
                final String key = phone.getKey();
                // the key is kept only in the map
                phone.setKey(null);

                phoneMap.put(key, phone);
            }
        }
    }

    /**
     * Returns the Phone number for the supplied key. Note that {@link #buildMap()} must be called at least
     * once before using this method. If call to {@link #buildMap()} doesn't happen this method will always return
     * null.
     *
     * @param key key, mustn't be null.
     * @return phone number or null if no entry for the specified key exists.
     * @throws NullPointerException if key is null.
     */
    public String getPhone(final Key key) {
        // key.toString throws NullPointerException when key is null.
        return getPhone(key.toString());
    }

    /**
     * Returns the Phone number for the supplied key. Note that {@link #buildMap()} must be called at least
     * once before using this method. If call to {@link #buildMap()} doesn't happen this method will always return
     * null.
     *
     * @param key key
     * @return phone number or null if no entry for the specified key exists.
     */
    public String getPhone(final String key) {
        // A null map means buildMap has not run or found no list.
        if (phoneMap == null) {
            return null;
        }
        final CSPhoneData phone = phoneMap.get(key);
        if (phone == null) {
            return null;
        }
        return phone.getPhoneNumber();
    }

    /**
     * Returns the hours for the supplied key. Note that {@link #buildMap()} must be called at least
     * once before using this method. If call to {@link #buildMap()} doesn't happen this method will always return
     * null.
     *
     * @param key key, mustn't be null.
     * @return hours or null if no entry for the specified key exists.
     * @throws NullPointerException if key is null.
     */
    public String getHours(final Key key) {
        return getHours(key.toString());
    }

    /**
     * Returns the hours for the supplied key. Note that {@link #buildMap()} must be called at least
     * once before using this method. If call to {@link #buildMap()} doesn't happen this method will always return
     * null.
     *
     * @param key key
     * @return hours or null if no entry for the specified key exists.
     */
    public String getHours(final String key) {
        if (phoneMap == null) {
            return null;
        }
        final CSPhoneData phone = phoneMap.get(key);
        if (phone == null) {
            return null;
        }
        return phone.getHours();
    }

    /**
     * Sets the list of phones
     *
     * @param phones list of all phones
     */
    public void setPhones(List<CSPhoneData> phones) {
        this.phones = phones;
    }


    /**
     * Returns the list of phones
     *
     * @return phones list of all phones
     */
    @XmlTransient
    public List<CSPhoneData> getPhonesList() {
        return phones;
    }

    /**
     * Uses only phones. The deprecated fields and the map are ignored.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((phones == null) ? 0 : phones.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CSPhoneInfo other = (CSPhoneInfo) obj;
        if (phones == null) {
            if (other.phones != null)
                return false;
        } else if (!phones.equals(other.phones))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Prefers the map, because after buildMap the list entries no longer hold keys.
        final StringBuilder sb = new StringBuilder();
        sb.append("{ ");
        if (phoneMap != null) {
            sb.append("phoneMap=").append(phoneMap.toString());
        } else if (phones != null) {
            sb.append("phones=").append(phones.toString());
        }
        sb.append(" }");
        return sb.toString();
    }


}

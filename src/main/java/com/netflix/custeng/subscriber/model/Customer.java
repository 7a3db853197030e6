/*
 * Holds a subscriber's profile, account, membership and device data as a JAXB object with root
 * element "customers". Values are bound through @XmlElement fields, while most getters carry
 * @XmlTransient. Most accessors first bump a per-application call counter keyed by method name.
 * Some getters also run a Tracer and, when subscriber.detect.apis.stacktrace is on, log a warning
 * and dump the caller's stack. Several getters derive values: the tester type from flag strings,
 * hold types and dated-hold copies, membership attributes merged from two comma-separated strings,
 * and streaming eligibility from service limits. The mutate methods append markers to
 * modifiedFields. equals, hashCode and toString read fields directly and fire no counters.
 */
package com.netflix.custeng.subscriber.model;

import com.netflix.config.FastProperty;
import com.netflix.config.NetflixConfiguration;
import com.netflix.logging.Counter;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.Tracer;
import com.netflix.membership.HoldType;
import com.netflix.membership.MaturityLevel;
import com.netflix.membership.MembershipAttribute;
import com.netflix.membership.MembershipStatus;
import com.netflix.membership.TesterType;
import com.netflix.membership.util.MaturityLevelMapper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "customers")
public class Customer {

    // When enabled, deprecated accessors log a warning and dump the caller's stack trace
    static final String SUBSCRIBER_DETECT_CALLERS = "subscriber.detect.apis.stacktrace";
    /**
     * Defaults to false, so by default the deprecated getters only count and trace. The value is
     * fetched with get() on every call rather than held in a field, so each call sees the
     * property's current value.
     */
    static final FastProperty.BooleanProperty SUBSCRIBER_DETECT_CALLERS_DEPRECATED = new FastProperty.BooleanProperty(
            SUBSCRIBER_DETECT_CALLERS, false);
    /**
     * Start of the deprecation warning. Each deprecated getter appends " you are using " and its
     * own function name, so the log line names the accessor that was hit.
     */
    static final String SPLIT_20_WARN_STRING = "Split 2.0 deprecated: Please email ExampleTeamList ";
    /**
     * Marker strings that the mutate methods add to modifiedFields. Readers of that list, in Java
     * or in the marshalled modifiedFields element, match against these exact values, so changing
     * one means a consumer looking for the old text no longer finds it.
     */
    public static final String MATURITY_LEVEL_MODIFIED = "maturityLevelModified";
    public static final String BIRTH_YEAR_MODIFIED = "birthYearModified";
    public static final String LNAME_MODIFIED = "lNameModified";
    public static final String FNAME_MODIFIED = "fNameModified";
    public static final String GENDER_MODIFIED = "genderModified";
    public static final String EMAILADDRS_MODIFIED = "emailAddressModified";
    public static final String PASSWORD_MODIFIED = "passwordModified";
    @XmlTransient
    private static final ILog logger = LogManager.getLogger(Customer.class);
    /**
     * Tracer names are this prefix, the function name and the application id joined with no
     * separator. For getProfileToken in an application whose id is app1, the tracer is named
     * SUB_DEP:getProfileTokenapp1.
     */
    static final String TRACER_PREFIX = "SUB_DEP:";
    /**
     * Counter keys follow the same layout as tracer names. For example,
     * incrementApiCallCounter("getGUID") in application app1 increments
     * SUB_API_CALL_BY_APP:getGUIDapp1, which gives one counter per method per application.
     */
    static final String API_CALL_COUNTER_PREFIX = "SUB_API_CALL_BY_APP:";

    // Streaming profile related code
    public static final String STR_PROFILE_EMAIL_DOMAIN = "alias-domain.example";
    /**
     * Dynamic string property keyed STR_PROFILE_EMAIL_DOMAIN, whose fallback is the constant just
     * above when the property has no configured value.
     */
    private static final FastProperty.StringProperty FP_STR_PROFILE_EMAIL_DOMAIN = new FastProperty.StringProperty(
            "STR_PROFILE_EMAIL_DOMAIN", STR_PROFILE_EMAIL_DOMAIN);

    /**
     * Starts as an empty list so the mutate methods can append without a null check. JAXB writes
     * it as a modifiedFields wrapper holding one modifiedField element per entry, in list order
     * and with duplicates kept.
     */
    @XmlElement(name = "modifiedField")
    @XmlElementWrapper(name = "modifiedFields")
    private List<String> modifiedFields = new ArrayList<String>();

    /**
     * profileName, like avatarImage, strProfileKey, experienceType and isProfileFirstUse below,
     * takes no part in equals, hashCode or toString.
     */
    @XmlElement(name = "profileName")
    private String profileName;

    // Customer demographic info

    @Deprecated
    @XmlElement(name = "firstName")
    public String firstName;

    /**
     * The deprecated demographic and identity fields are public, so code that assigns them
     * directly bypasses the setters and their call counters. toString, equals and hashCode
     * likewise read them without counting.
     */
    @Deprecated
    @XmlElement(name = "lastName")
    public String lastName;

    @Deprecated
    @XmlElement(name = "GUID")
    public String GUID;

    /**
     * Boxed Long, so an absent element leaves it null. getCustomerID returns that null unchanged,
     * and equals treats two nulls as equal.
     */
    @Deprecated
    @XmlElement(name = "customerID")
    public Long customerID;

    @Deprecated
    @XmlElement(name = "accountOwnerID")
    public Long accountOwnerID;

    @XmlElement(name = "apiToken")
    private String apiToken;

    @XmlElement(name = "avatarImage")
    private String avatarImage;

    @XmlElement(name = "strProfileKey")
    private String strProfileKey;

    @XmlElement(name = "experienceType")
    private String experienceType;
    
    /**
     * Boxed so that three states exist: true, false and unset. isProfileFirstUse() folds unset
     * into false, while equals, hashCode and toString ignore this field entirely.
     */
    @XmlElement(name = "isProfileFirstUse")
    private Boolean isProfileFirstUse;

    @Deprecated
    @XmlElement(name = "profileToken")
    public String profileToken;

    @Deprecated
    @XmlElement(name = "trackingToken")
    public String trackingToken;
    
    /**
     * The XML element is emailUnsubToken while the Java field is emailUnsubscribeToken. Only the
     * element name appears on the wire, so renaming the field stays local but changing the
     * annotation alters the XML.
     */
    @XmlElement(name = "emailUnsubToken")
    private String emailUnsubscribeToken;

    /**
     * Compared in equals and folded into hashCode, but not printed by toString.
     */
    @XmlElement(name = "emailAddress")
    private String emailAddress;

    @XmlElement(name = "cryptexEmail")
    private String cryptexEmail;

    @XmlElement(name = "encryptedEmail")
    private String encryptedEmail;
    
    @XmlElement(name = "cryptexPwd")
    private String cryptexPwd;
    
    @XmlElement(name = "encryptedPwd")
    private String encryptedPwd;
    
    /**
     * Printed by toString but left out of equals and hashCode, so two customers differing only in
     * emailDomain compare equal.
     */
    @XmlElement(name = "emailDomain")
    private String emailDomain;

    /**
     * @return the modifiedFields
     */
    @XmlTransient
    public final List<String> getModifiedFields() {

        // Returns the live list rather than a copy, so anything a caller adds or removes becomes
        // part of this object and of its marshalled modifiedFields element. Unlike most accessors,
        // it does not call incrementApiCallCounter; it only traces and, when the flag is on,
        // warns.
        final String funcName = "getModifiedFields";

        // The tracer starts before the flag check, so its timing also covers the warning and the
        // stack dump when those run.
        Tracer trace = Tracer.startNewTracer(TRACER_PREFIX + funcName + NetflixConfiguration.getAppId());

        if (SUBSCRIBER_DETECT_CALLERS_DEPRECATED.get()) {
            logger.warn(SPLIT_20_WARN_STRING
                    + " you are using " + funcName);
            // Thread.dumpStack prints the current thread's stack to standard error. The trace
            // therefore begins at this getter and shows which caller reached it.
            Thread.dumpStack();
        }
        // Stopped just before returning, so each call starts and stops exactly one tracer.
        trace.stopAndLogTracer();

        return modifiedFields;
    }

    /**
     * Records only that gender changed; it does not touch the gender field, and setGender does not
     * call it, so a caller changing gender must call both. Repeated calls append the marker again:
     * two calls leave genderModified in the list twice.
     */
    @Deprecated
    public void mutateGender() {
        incrementApiCallCounter("mutateGender");
        modifiedFields.add(GENDER_MODIFIED);

    }

    @Deprecated
    public void mutateFName() {
        incrementApiCallCounter("mutateFName");
        // Adds fNameModified; nothing checks whether that marker is already present.
        modifiedFields.add(FNAME_MODIFIED);

    }

    @Deprecated
    public void mutateLName() {
        incrementApiCallCounter("mutateLName");
        // Same pattern for the last name: one counter bump and one marker appended, with no change
        // to lastName.
        modifiedFields.add(LNAME_MODIFIED);

    }

    @Deprecated
    public void mutateBirthYear() {
        incrementApiCallCounter("mutateBirthYear");
        // Appends birthYearModified; setBirthYear is separate and leaves modifiedFields alone.
        modifiedFields.add(BIRTH_YEAR_MODIFIED);

    }

    @Deprecated
    public void mutateMaturityLevel() {
        incrementApiCallCounter("mutateMaturityLevel");
        // Appends maturityLevelModified without reading or changing maturityLevel, so
        // getMaturityLevelEnum is unaffected.
        modifiedFields.add(MATURITY_LEVEL_MODIFIED);

    }

    @Deprecated
    public void mutateEmailAddress() {
        incrementApiCallCounter("mutateEmailAddress");
        // Appends emailAddressModified, the value of EMAILADDRS_MODIFIED, and leaves emailAddress
        // as it was.
        modifiedFields.add(EMAILADDRS_MODIFIED);
    }

    @Deprecated
    public void mutatePassword() {
        incrementApiCallCounter("mutatePassword");
        // Appends passwordModified; password, the password fingerprints and the encrypted password
        // fields stay as they were.
        modifiedFields.add(PASSWORD_MODIFIED);
    }

    /**
     * @return the profileName
     */
    @XmlTransient
    public String getProfileName() {
        // Counts the call under the key getProfileName before returning the field, which may be
        // null when the element was absent.
        incrementApiCallCounter("getProfileName");
        return profileName;
    }

    /**
     * @param profileName
     *            the profileName to set
     */
    public void setProfileName(String profileName) {
        // Accepts null, which leaves the profileName element out of later XML output.
        incrementApiCallCounter("setProfileName");
        this.profileName = profileName;
    }

    /**
     * @return the firstName
     */
    @XmlTransient
    public String getFirstName() {
        incrementApiCallCounter("getFirstName");
        return firstName;
    }

    /**
     * @param firstName
     *            the firstName to set
     */
    public void setFirstName(String firstName) {
        // Writes the deprecated public field. The same field can also be assigned directly, which
        // skips this counter.
        incrementApiCallCounter("setFirstName");
        this.firstName = firstName;
    }

    /**
     * @return the lastName
     */
    @XmlTransient
    public String getLastName() {
        incrementApiCallCounter("getLastName");
        return lastName;
    }

    /**
     * @param lastName
     *            the lastName to set
     */
    public void setLastName(String lastName) {
        incrementApiCallCounter("setLastName");
        this.lastName = lastName;
    }

    /**
     * @return the GUID
     */
    @XmlTransient
    public String getGUID() {
        incrementApiCallCounter("getGUID");
        return GUID;
    }

    /**
     * @param gUID
     *            the GUID to set
     */
    public void setGUID(String gUID) {
        incrementApiCallCounter("setGUID");
        // The parameter is spelled gUID, so the bare name GUID here is the field and no this
        // qualifier is needed.
        GUID = gUID;
    }

    /**
     * @return the customerID
     */
    @XmlTransient
    public Long getCustomerID() {
        incrementApiCallCounter("getCustomerID");
        return customerID;
    }

    /**
     * @param customerID
     *            the customerID to set
     */
    public void setCustomerID(Long customerID) {
        incrementApiCallCounter("setCustomerID");
        this.customerID = customerID;
    }

    /**
     * @return the accountOwnerID
     */
    @XmlTransient
    public Long getAccountOwnerID() {
        incrementApiCallCounter("getAccountOwnerID");
        return accountOwnerID;
    }

    /**
     * @param accountOwnerID
     *            the accountOwnerID to set
     */
    public void setAccountOwnerID(Long accountOwnerID) {
        incrementApiCallCounter("setAccountOwnerID");
        this.accountOwnerID = accountOwnerID;
    }

    /**
     * @return the apiToken
     */
    @XmlTransient
    public String getApiToken() {
        incrementApiCallCounter("getApiToken");
        return apiToken;
    }

    /**
     * @param apiToken
     *            the apiToken to set
     */
    public void setApiToken(String apiToken) {
        incrementApiCallCounter("setApiToken");
        this.apiToken = apiToken;
    }

    /**
     * @return the avtImg
     */
    @XmlTransient
    public String getAvatarImage() {
        incrementApiCallCounter("getAvatarImage");
        return avatarImage;
    }

    /**
     * @param avtImg
     *            the avtImg to set
     */
    public void setAvatarImage(String avtImg) {
        incrementApiCallCounter("setAvatarImage");
        this.avatarImage = avtImg;
    }

    /**
     * get the streaming profile key
     * 
     * @return
     */
    @XmlTransient
    public String getStrProfileKey() {
        incrementApiCallCounter("getStrProfileKey");
        return strProfileKey;
    }

    /**
     * set the streaming profile key
     * 
     * @param strProfileKey
     */
    public void setStrProfileKey(String strProfileKey) {
        incrementApiCallCounter("setStrProfileKey");
        this.strProfileKey = strProfileKey;
    }

    /**
     * get the streaming experience type
     * 
     * @return
     */
    @XmlTransient
    public String getExperienceType() {
        incrementApiCallCounter("getExperienceType");
        return experienceType;
    }

    /**
     * set the experience type
     * 
     * @param eType
     */
    public void setExperienceType(String eType) {
        incrementApiCallCounter("setExperienceType");
        this.experienceType = eType;
    }
    
    /**
     * get whether this profile/customer is being used for the first time by this device
     * 
     * @return
     */
    @XmlTransient
    public boolean isProfileFirstUse() {
        // The method returns a primitive, so the boxed field is unboxed below. Checking for null
        // first avoids the NullPointerException that unboxing an unset value would throw.
        incrementApiCallCounter("isProfileFirstUse");
        if(this.isProfileFirstUse==null) {
            return false; // unset is treated as false
        }
        return this.isProfileFirstUse;
     }
    
    /**
     * set whether this profile/customer is being used for the first time by this device
     * 
     * @param isProfileFirstUse
     */
    public void setProfileFirstUse(Boolean isProfileFirstUse) {
        // Accepts null, which puts the field back into the unset state that isProfileFirstUse
        // reports as false.
        incrementApiCallCounter("setProfileFirstUse");
        this.isProfileFirstUse = isProfileFirstUse;
    }

    /**
     * @return the profileToken
     */
    @XmlTransient
    public String getProfileToken() {
        // Counts the call before tracing, so the counter moves even while the property is false
        // and the warning and stack dump stay off.
        final String funcName = "getProfileToken";
        incrementApiCallCounter(funcName);
        Tracer trace = Tracer.startNewTracer(TRACER_PREFIX + funcName + NetflixConfiguration.getAppId());
        if (SUBSCRIBER_DETECT_CALLERS_DEPRECATED.get()) {
            logger.warn(SPLIT_20_WARN_STRING
                    + " you are using " + funcName);
            Thread.dumpStack();

        }
        trace.stopAndLogTracer();
        return profileToken;
    }

    /**
     * @param profileToken
     *            the profileToken to set
     */
    public void setProfileToken(String profileToken) {
        // Only the getter takes the traced deprecated path; setting the token just counts.
        incrementApiCallCounter("setProfileToken");
        this.profileToken = profileToken;
    }

    /**
     * @return the trackingToken
     */
    @XmlTransient
    public String getTrackingToken() {
        incrementApiCallCounter("getTrackingToken");
        return trackingToken;
    }

    /**
     * @param trackingToken
     *            the trackingToken to set
     */
    public void setTrackingToken(String trackingToken) {
        incrementApiCallCounter("setTrackingToken");
        this.trackingToken = trackingToken;

    }

    /**
     * @return the emailUnsubscribeToken
     */
    @XmlTransient
    public String getEmailUnsubscribeToken() {
        incrementApiCallCounter("getEmailUnsubscribeToken");
        return emailUnsubscribeToken;
    }

    /**
     * @param token
     *            the emailUnsubscribeToken to set
     */
    public void setEmailUnsubscribeToken(String token) {
        incrementApiCallCounter("setEmailUnsubscribeToken");
        this.emailUnsubscribeToken = token;
    }

    /**
     * @return the emailAddress
     */
    @Deprecated
    @XmlTransient
    public String getEmailAddress() {
        // Deprecated accessor that still counts but, unlike getProfileToken, never traces or
        // warns.
        incrementApiCallCounter("getEmailAddress");
        return emailAddress;
    }

    /**
     * @param emailAddress
     *            the emailAddress to set
     */
    @Deprecated
    public void setEmailAddress(String emailAddress) {
        incrementApiCallCounter("setEmailAddress");
        this.emailAddress = emailAddress;
    }

    /**
     * @return the cryptexEmail
     */
    @XmlTransient
    public String getCryptexEmail() {
        incrementApiCallCounter("getCryptexEmail");
        return cryptexEmail;
    }

    /**
     * @param cEmail
     *            the cryptexEmail to set
     */
    public void setCryptexEmail(String cEmail) {
        incrementApiCallCounter("setCryptexEmail");
        this.cryptexEmail = cEmail;
    }

    /**
     * @return the encryptedEmail
     */
    @XmlTransient
    public String getEncryptedEmail() {
        incrementApiCallCounter("getEncryptedEmail");
        return encryptedEmail;
    }

    /**
     * @param encryptedEmail
     *            the encryptedEmail to set
     */
    public void setEncryptedEmail(String encryptedEmail) {
        incrementApiCallCounter("setEncryptedEmail");
        this.encryptedEmail = encryptedEmail;
    }

    /**
     * @return the cryptexPwd
     */
    @XmlTransient
    public String getCryptexPwd() {
        incrementApiCallCounter("getCryptexPwd");
        return cryptexPwd;
    }

    /**
     * @param cPwd
     *            the cryptexPwd to set
     */
    public void setCryptexPwd(String cPwd) {
        incrementApiCallCounter("setCryptexPwd");
        this.cryptexPwd = cPwd;
    }

    /**
     * @return the encryptedPwd
     */
    @XmlTransient
    public String getEncryptedPwd() {
        incrementApiCallCounter("getEncryptedPwd");
        return encryptedPwd;
    }

    /**
     * @param ecrpwd the encryptedPwd to set
     */
    public void setEncryptedPwd(String ecrpwd) {
        incrementApiCallCounter("setEncryptedPwd");
        this.encryptedPwd = ecrpwd;
    }
    
    @XmlTransient
    public String getEmailDomain() {
        incrementApiCallCounter("getEmailDomain");
        return emailDomain;
    }

    /**
     * @param ed the emailDomain to set
     */
    public void setEmailDomain(String ed) {
        incrementApiCallCounter("setEmailDomain");
        this.emailDomain = ed;
    }

    /**
     * Starts as Boolean.FALSE, so it stays false when the element is absent from the XML. It can
     * still become null through setCustomerProtected(null), which isPasswordProtected tolerates.
     */
    @XmlElement(name = "customerProtected")
    private Boolean customerProtected = Boolean.FALSE;

    @XmlElement(name = "emailFingerPrint")
    private String emailFingerPrint;

    @XmlElement(name = "newEmailFingerPrint")
    private String newEmailFingerPrint;

    @XmlElement(name = "password")
    private String password;

    /**
     * Public and not deprecated, so it can be assigned directly as well as through
     * setPasswordFingerprint.
     */
    @XmlElement(name = "passwordFingerprint")
    public String passwordFingerprint;

    @XmlElement(name = "newPasswordFingerprint")
    public String newPasswordFingerprint;

    @Deprecated
    @XmlElement(name = "memberSince")
    public String memberSince;

    @Deprecated
    @XmlElement(name = "subscriberID")
    public Long subscriberID;

    @Deprecated
    @XmlElement(name = "subscriptionID")
    public Long subscriptionID;

    @Deprecated
    @XmlElement(name = "passwordVersion")
    public Integer passwordVersion;

    @Deprecated
    @XmlElement(name = "birthYear")
    public Integer birthYear;

    @Deprecated
    @XmlElement(name = "age")
    public Integer age;

    @Deprecated
    @XmlElement(name = "gender")
    public String gender;

    @Deprecated
    @XmlElement(name = "maturityLevel")
    public Integer maturityLevel;

    @Deprecated
    @XmlElement(name = "cps")
    public Float cps;

    @Deprecated
    @XmlElement(name = "isAccountOwner")
    public Boolean isAccountOwner;

    @Deprecated
    @XmlElement(name = "canWatchNow")
    public Boolean canWatchNow;

    @Deprecated
    @XmlElement(name = "communityNickname")
    public String communityNickname;

    /**
     * @return the customerProtected
     */
    @XmlTransient
    public Boolean getCustomerProtected() {
        // Neither this getter nor the setter below calls incrementApiCallCounter, so reads and
        // writes of customerProtected are never counted.
        return customerProtected;
    }

    /**
     * @param customerProtected
     *            the customerProtected to set
     */
    public void setCustomerProtected(Boolean customerProtected) {
        this.customerProtected = customerProtected;
    }

    /**
     * @return whether the customer is protected
     */
    @XmlTransient
    public boolean isPasswordProtected() {
        // Boolean.TRUE.equals is null-safe: null and FALSE give false, and only TRUE gives true.
        // It reads the field directly, so it counts nothing.
        return Boolean.TRUE.equals(customerProtected);
    }

    /**
     * @return the emailFingerPrint
     */
    @XmlTransient
    public String getEmailFingerPrint() {
        incrementApiCallCounter("getEmailFingerPrint");
        return emailFingerPrint;
    }

    /**
     * @param ef
     *            the emailFingerPrint to set
     */
    public void setEmailFingerPrint(String ef) {
        incrementApiCallCounter("setEmailFingerPrint");
        this.emailFingerPrint = ef;
    }

    /**
     * @return the newEmailFingerPrint
     */
    @XmlTransient
    public String getNewEmailFingerPrint() {
        incrementApiCallCounter("getNewEmailFingerPrint");
        return newEmailFingerPrint;
    }

    /**
     * @param ef
     *            the newEmailFingerPrint to set
     */
    public void setNewEmailFingerPrint(String ef) {
        incrementApiCallCounter("setNewEmailFingerPrint");
        this.newEmailFingerPrint = ef;
    }
    
    /**
     * @return the password
     */
    @XmlTransient
    public String getPassword() {
        incrementApiCallCounter("getPassword");
        return password;
    }

    /**
     * @param password
     *            the password to set
     */
    public void setPassword(String password) {
        incrementApiCallCounter("setPassword");
        this.password = password;
    }

    /**
     * @return the passwordFingerprint
     */
    @XmlTransient
    public String getPasswordFingerprint() {
        incrementApiCallCounter("getPasswordFingerprint");
        return passwordFingerprint;
    }

    /**
     * @param passwordFingerprint
     *            the passwordFingerprint to set
     */
    public void setPasswordFingerprint(String passwordFingerprint) {
        incrementApiCallCounter("setPasswordFingerprint");
        this.passwordFingerprint = passwordFingerprint;
    }

    /**
     * @return the newPasswordFingerprint
     */
    @XmlTransient
    public String getNewPasswordFingerprint() {
        incrementApiCallCounter("getNewPasswordFingerprint");
        return newPasswordFingerprint;
    }

    /**
     * @param passwordFingerprint
     *            the newPasswordFingerprint to set
     */
    public void setNewPasswordFingerprint(String passwordFingerprint) {
        incrementApiCallCounter("setNewPasswordFingerprint");
        this.newPasswordFingerprint = passwordFingerprint;
    }

    /**
     * @return the memberSince
     */
    @XmlTransient
    public String getMemberSince() {
        incrementApiCallCounter("getMemberSince");
        return memberSince;
    }

    /**
     * @param memberSince
     *            the memberSince to set
     */
    public void setMemberSince(String memberSince) {
        incrementApiCallCounter("setMemberSince");
        this.memberSince = memberSince;
    }

    /**
     * @return the subscriberID
     */
    @XmlTransient
    public Long getSubscriberID() {
        incrementApiCallCounter("getSubscriberID");
        return subscriberID;
    }

    /**
     * @param subscriberID
     *            the subscriberID to set
     */
    public void setSubscriberID(Long subscriberID) {
        incrementApiCallCounter("setSubscriberID");
        this.subscriberID = subscriberID;
    }

    /**
     * @return the subscriptionID
     */
    @XmlTransient
    public Long getSubscriptionID() {
        incrementApiCallCounter("getSubscriptionID");
        return subscriptionID;
    }

    /**
     * @param subscriptionID
     *            the subscriptionID to set
     */
    public void setSubscriptionID(Long subscriptionID) {
        incrementApiCallCounter("setSubscriptionID");
        this.subscriptionID = subscriptionID;
    }

    /**
     * @return the passwordVersion
     */
    @XmlTransient
    public Integer getPasswordVersion() {
        incrementApiCallCounter("getPasswordVersion");
        return passwordVersion;
    }

    /**
     * @param passwordVersion
     *            the passwordVersion to set
     */
    public void setPasswordVersion(Integer passwordVersion) {
        incrementApiCallCounter("setPasswordVersion");
        this.passwordVersion = passwordVersion;
    }

    /**
     * @return the birthYear
     */
    @XmlTransient
    public Integer getBirthYear() {
        incrementApiCallCounter("getBirthYear");
        return birthYear;
    }

    /**
     * @param birthYear
     *            the birthYear to set
     */
    public void setBirthYear(Integer birthYear) {
        incrementApiCallCounter("setBirthYear");
        this.birthYear = birthYear;
    }

    /**
     * @return the age
     */
    @XmlTransient
    public Integer getAge() {
        incrementApiCallCounter("getAge");
        return age;
    }

    /**
     * @param age
     *            the age to set
     */
    public void setAge(Integer age) {
        incrementApiCallCounter("setAge");
        this.age = age;
    }

    /**
     * @return the gender
     */
    @XmlTransient
    public String getGender() {
        incrementApiCallCounter("getGender");
        return gender;
    }

    /**
     * @param gender
     *            the gender to set
     */
    public void setGender(String gender) {
        incrementApiCallCounter("setGender");
        this.gender = gender;
    }

    /**
     * @return the maturityLevel
     */
    @XmlTransient
    public Integer getMaturityLevel() {
        incrementApiCallCounter("getMaturityLevel");
        return maturityLevel;
    }

    /**
     * @param maturityLevel
     *            the maturityLevel to set
     */
    public void setMaturityLevel(Integer maturityLevel) {
        incrementApiCallCounter("setMaturityLevel");
        this.maturityLevel = maturityLevel;
    }

    /**
     * Get maturity level as an enum instead of an int.
     * 
     * @return MaturityLevel
     */
    public MaturityLevel getMaturityLevelEnum() {
        incrementApiCallCounter("getMaturityLevelEnum");
        // Passes the raw Integer, which may be null, to MaturityLevelMapper. It reads the field
        // rather than calling getMaturityLevel, so only getMaturityLevelEnum is counted.
        return MaturityLevelMapper.getMaturityLevel(this.maturityLevel);
    }

    /**
     * @return the cps
     */
    @XmlTransient
    public Float getCps() {
        // The function name is spelled getCPS, so both the call counter and the tracer for this
        // method appear under getCPS rather than getCps.
        final String funcName = "getCPS";
        incrementApiCallCounter(funcName);

        Tracer trace = Tracer.startNewTracer(TRACER_PREFIX + funcName + NetflixConfiguration.getAppId());
        if (SUBSCRIBER_DETECT_CALLERS_DEPRECATED.get()) {
            logger.warn(SPLIT_20_WARN_STRING
                    + " you are using " + funcName);
            Thread.dumpStack();

        }
        trace.stopAndLogTracer();

        return cps;
    }

    /**
     * @param cps
     *            the cps to set
     */
    public void setCps(Float cps) {
        // Assigns the field with no counter or tracer, so writes to cps are not counted.
        this.cps = cps;
    }

    /**
     * @return the isAccountOwner
     */
    @XmlTransient
    public Boolean getIsAccountOwner() {
        // Traced like getProfileToken. The raw Boolean may be null, which canStreamToDevice treats
        // as not being the account owner.
        final String funcName = "getIsAccountOwner";
        incrementApiCallCounter(funcName);

        Tracer trace = Tracer.startNewTracer(TRACER_PREFIX + funcName + NetflixConfiguration.getAppId());
        if (SUBSCRIBER_DETECT_CALLERS_DEPRECATED.get()) {
            logger.warn(SPLIT_20_WARN_STRING
                    + " you are using " + funcName);
            Thread.dumpStack();

        }
        trace.stopAndLogTracer();

        return isAccountOwner;
    }

    /**
     * @param isAccountOwner
     *            the isAccountOwner to set
     */
    public void setIsAccountOwner(Boolean isAccountOwner) {
        incrementApiCallCounter("setIsAccountOwner");
        this.isAccountOwner = isAccountOwner;
    }

    /**
     * @return the canWatchNow
     */
    @XmlTransient
    public Boolean getCanWatchNow() {
        incrementApiCallCounter("getCanWatchNow");
        return canWatchNow;
    }

    /**
     * @param canWatchNow
     *            the canWatchNow to set
     */
    public void setCanWatchNow(Boolean canWatchNow) {
        incrementApiCallCounter("setCanWatchNow");
        this.canWatchNow = canWatchNow;
    }

    /**
     * @return the communityNickname
     */
    @XmlTransient
    public String getCommunityNickname() {
        // The counter and tracer use the name getCommunityNickName with a capital N, which differs
        // from the method's own name.
        final String funcName = "getCommunityNickName";
        incrementApiCallCounter(funcName);
        Tracer trace = Tracer.startNewTracer(TRACER_PREFIX + funcName + NetflixConfiguration.getAppId());
        if (SUBSCRIBER_DETECT_CALLERS_DEPRECATED.get()) {
            logger.warn(SPLIT_20_WARN_STRING
                    + " you are using " + funcName);

            Thread.dumpStack();

        }
        trace.stopAndLogTracer();
        return communityNickname;
    }

    /**
     * @param communityNickname
     *            the communityNickname to set
     */
    public void setCommunityNickname(String communityNickname) {

        incrementApiCallCounter("setCommunityNickname");
        this.communityNickname = communityNickname;

    }

    /**
     * Read by getMaxDiscsOut and canStreamToDevice; when it is null, those two return null and
     * false respectively.
     */
    @Deprecated
    @XmlElement(name = "serviceLimits")
    public ServiceLimits serviceLimits;

    /**
     * Wrapped as a mediaPrefs element holding one mediaPref element per entry. The getter hands
     * back this list itself.
     */
    @Deprecated
    @XmlElement(name = "mediaPref")
    @XmlElementWrapper(name = "mediaPrefs")
    public List<MediaPref> mediaPrefs;

    /**
     * List of mailing list ids whose reference the getter and setter share with callers. It takes
     * part in equals and hashCode but is not printed by toString.
     */
    @XmlElement(name = "optedOutMailingList")
    @XmlElementWrapper(name = "optedOutMailingLists")
    private List<Long> optedOutMailingLists;

    @Deprecated
    @XmlElement(name = "adjustment")
    @XmlElementWrapper(name = "adjustments")
    public List<Adjustment> adjustments;

    /**
     * @return the serviceLimits
     */
    @XmlTransient
    public ServiceLimits getServiceLimits() {
        incrementApiCallCounter("getServiceLimits");
        return serviceLimits;
    }

    /**
     * @param serviceLimits
     *            the serviceLimits to set
     */
    public void setServiceLimits(ServiceLimits serviceLimits) {
        incrementApiCallCounter("setServiceLimits");
        this.serviceLimits = serviceLimits;
    }

    /**
     * @return the mediaPrefs
     */
    @XmlTransient
    public List<MediaPref> getMediaPrefs() {
        // Returns the stored list itself, not a copy, after the same count, trace and optional
        // warning as the other deprecated getters.
        final String funcName = "getMediaPrefs";
        incrementApiCallCounter(funcName);
        Tracer trace = Tracer.startNewTracer(TRACER_PREFIX + funcName + NetflixConfiguration.getAppId());
        if (SUBSCRIBER_DETECT_CALLERS_DEPRECATED.get()) {
            logger.warn(SPLIT_20_WARN_STRING
                    + " you are using " + funcName);
            Thread.dumpStack();

        }

        trace.stopAndLogTracer();
        return mediaPrefs;
    }

    /**
     * @param mediaPrefs
     *            the mediaPrefs to set
     */
    public void setMediaPrefs(List<MediaPref> mediaPrefs) {
        incrementApiCallCounter("setMediaPrefs");
        this.mediaPrefs = mediaPrefs;
    }
    
    /**
     * The list of mailing lists which a particular member opted out of.
     * 
     * @return the optedOutMailingLists
     */
    @XmlTransient
    public List<Long> getOptedOutMailingLists() {
        incrementApiCallCounter("getOptedOutMailingLists");
        return optedOutMailingLists;
    }
    
    /**
     * Stores the given reference, after which the list's contents take part in equals and
     * hashCode.
     */
    public void setOptedOutMailingLists(List<Long> optedOutMailingLists) {
        incrementApiCallCounter("setOptedOutMailingLists");
        this.optedOutMailingLists = optedOutMailingLists;
    }

    /**
     * @return the adjustments
     */
    @XmlTransient
    public List<Adjustment> getAdjustments() {
        // Same traced path as getMediaPrefs; the stored adjustments list is returned as it is.
        final String funcName = "getAdjustments";
        incrementApiCallCounter(funcName);
        Tracer trace = Tracer.startNewTracer(TRACER_PREFIX + funcName + NetflixConfiguration.getAppId());
        if (SUBSCRIBER_DETECT_CALLERS_DEPRECATED.get()) {
            logger.warn(SPLIT_20_WARN_STRING
                    + " you are using " + funcName);
            Thread.dumpStack();

        }
        trace.stopAndLogTracer();
        return adjustments;
    }

    /**
     * @param adjustments
     *            the adjustments to set
     */
    public void setAdjustments(List<Adjustment> adjustments) {
        incrementApiCallCounter("setAdjustments");
        this.adjustments = adjustments;
    }

    // Device configs

    @XmlElement(name = "xbox")
    private Xbox xbox;

    @XmlElement(name = "samsung")
    private Samsung samsung;

    @XmlElement(name = "appleTv")
    private AppleTv appleTv;

    @XmlElement(name = "social")
    private Social social;

    @XmlElement(name = "facebook")
    private Facebook facebook;

    @XmlElement(name = "i18n")
    private I18N i18n;

    /**
     * setStreamQuality only ever replaces this with a non-empty string, so once set it cannot be
     * cleared through the setter.
     */
    @XmlElement(name = "streamQuality")
    private String streamQuality;

    /**
     * Deprecated string list kept separately from testerTypeFlags. getTesterType reads only
     * testerTypeFlags, while equals, hashCode and toString cover both lists.
     */
    @Deprecated
    @XmlElement(name = "testerType")
    @XmlElementWrapper(name = "testerTypes")
    public List<String> testerTypes;

    /**
     * Each entry must match a TesterType.TesterFlag constant name exactly, because getTesterType
     * converts with valueOf and drops any string that matches none.
     */
    @XmlElement(name = "testerTypeFlag")
    @XmlElementWrapper(name = "testerTypeFlags")
    private List<String> testerTypeFlags;

    /**
     * @return the facebook
     */
    @XmlTransient
    public Facebook getFacebook() {
        incrementApiCallCounter("getFacebook");
        return facebook;
    }

    /**
     * @param fb
     *            the facebook to set
     */
    public void setFacebook(Facebook fb) {
        incrementApiCallCounter("setFacebook");
        this.facebook = fb;
    }

    /**
     * @return the Social
     */
    @XmlTransient
    public Social getSocial() {
        incrementApiCallCounter("getSocial");
        return social;
    }

    /**
     * @param s
     *            the Social to set
     */
    public void setSocial(Social s) {
        incrementApiCallCounter("setSocial");
        this.social = s;
    }

    /**
     * @return the AppleTv
     */
    @XmlTransient
    public AppleTv getAppleTv() {
        incrementApiCallCounter("getAppleTv");
        return appleTv;
    }

    /**
     * @param a
     *            the AppleTv to set
     */
    public void setAppleTv(AppleTv a) {
        incrementApiCallCounter("setAppleTv");
        this.appleTv = a;
    }

    /**
     * @return the samsung
     */
    @XmlTransient
    public Samsung getSamsung() {
        incrementApiCallCounter("getSamsung");
        return samsung;
    }

    /**
     * @param s
     *            the samsung to set
     */
    public void setSamsung(Samsung s) {
        incrementApiCallCounter("setSamsung");
        this.samsung = s;
    }

    /**
     * @return the xbox
     */
    @XmlTransient
    public Xbox getXbox() {
        incrementApiCallCounter("getXbox");
        return xbox;
    }

    /**
     * @param x
     *            the xbox to set
     */
    public void setXbox(Xbox x) {
        incrementApiCallCounter("setXbox");
        this.xbox = x;
    }

    /**
     * @return the i18n
     */
    @XmlTransient
    public I18N getI18N() {
        incrementApiCallCounter("getI18N");
        return i18n;
    }

    /**
     * @param i18n
     *            the i18n to set
     */
    public void setI18N(I18N i18n) {
        incrementApiCallCounter("setI18N");
        this.i18n = i18n;
    }

    /**
     * @return the tester type built from the known tester type flags
     */
    @XmlTransient
    public TesterType getTesterType() {
        // Builds a fresh TesterType from testerTypeFlags on each call, after the usual count,
        // trace and optional warning.
        final String funcName = "getTesterType";
        incrementApiCallCounter(funcName);
        Tracer trace = Tracer.startNewTracer(TRACER_PREFIX + funcName + NetflixConfiguration.getAppId());
        if (SUBSCRIBER_DETECT_CALLERS_DEPRECATED.get()) {
            logger.warn(SPLIT_20_WARN_STRING
                    + " you are using " + funcName);
            Thread.dumpStack();

        }
        trace.stopAndLogTracer();

        // A null list and an empty list both take the else branch, which builds a TesterType from
        // a null flag array.
        if (testerTypeFlags != null && !testerTypeFlags.isEmpty()) {
            List<TesterType.TesterFlag> flags = new ArrayList<TesterType.TesterFlag>();
            for (String flag : testerTypeFlags) {
                try {
                    // Enum valueOf is case-sensitive and throws IllegalArgumentException for any
                    // string that is not a constant name. The catch below turns that exception
                    // into a skip.
                    flags.add(TesterType.TesterFlag.valueOf(flag));
                } catch (IllegalArgumentException iae) {
                    // Logged at info and skipped, so one unknown flag does not fail the whole
                    // conversion; the loop continues with the remaining strings.
                    logger.info("Ignoring unknown tester type flag: " + flag);
                    // ignoring unknown flags
                }
            }
            // Sized to the recognised flags only. For ["A", "bogus", "B"], where A and B are
            // constants, the array holds two entries in list order. If every string is unknown the
            // array is empty, which differs from the null passed in the else branch.
            TesterType.TesterFlag[] array = new TesterType.TesterFlag[flags.size()];
            flags.toArray(array);
            return new TesterType(array);
        } else {
            // Casting to the array type passes null as the whole varargs array. A cast to
            // TesterType.TesterFlag would instead pass an array holding one null element.
            return new TesterType((TesterType.TesterFlag[]) null);
        }
    }

    /**
     * Stores the caller's list reference, so later changes the caller makes to that list show up
     * in getTesterType.
     */
    public void setTesterTypeFlags(List<String> testerTypeFlags) {
        incrementApiCallCounter("setTesterTypeFlags");
        this.testerTypeFlags = testerTypeFlags;
    }

    /**
     * @return the testerTypeFlags
     */
    @XmlTransient
    public List<String> getTesterTypeFlags() {
        incrementApiCallCounter("getTesterTypeFlags");
        return testerTypeFlags;
    }

    /**
     * Numeric hold type ids, which getHoldTypes converts one by one with HoldType.valueOf. This
     * field is hashed, compared and printed; datedHolds below is none of these.
     */
    @XmlElement(name = "holdTypeID")
    @XmlElementWrapper(name = "holdTypeIDs")
    private List<Integer> holdTypeIDs;

    @XmlElement(name = "datedHold")
    @XmlElementWrapper(name = "datedHolds")
    private List<DatedHold> datedHolds;

    /**
     * Set hold type IDs.
     * 
     * @param holdTypeIDs
     */
    public void setHoldTypes(List<Integer> holdTypeIDs) {
        incrementApiCallCounter("setHoldTypes");
        // Stores the list without copying, even though getDatedHolds and getHoldTypes return new
        // lists. Despite its name, the setter takes the numeric ids.
        this.holdTypeIDs = holdTypeIDs;
    }

    /**
     * Set dated holds.
     * 
     * @param datedHolds
     */
    public void setDatedHolds(List<DatedHold> datedHolds) {
        incrementApiCallCounter("setDatedHolds");
        // Stores the caller's list as it is; only the getter makes a copy.
        this.datedHolds = datedHolds;
    }

    /**
     * Returns a copy so that changes to the returned list do not affect this
     * object.
     * 
     * @return list
     */
    @XmlTransient
    public List<DatedHold> getDatedHolds() {

        final String funcName = "getDatedHolds";
        incrementApiCallCounter(funcName);
        Tracer trace = Tracer.startNewTracer(TRACER_PREFIX + funcName + NetflixConfiguration.getAppId());
        if (SUBSCRIBER_DETECT_CALLERS_DEPRECATED.get()) {
            logger.warn(SPLIT_20_WARN_STRING
                    + " you are using " + funcName);
            Thread.dumpStack();

        }
        trace.stopAndLogTracer();

        // may not have been initialized
        if (this.datedHolds == null) {
            // A missing list stays null instead of becoming empty, so callers must tell null apart
            // from an empty result. An empty stored list yields a new empty list.
            return null;
        }

        List<DatedHold> copyDatedHolds = new ArrayList<DatedHold>();
        for (DatedHold hold : this.datedHolds) {
            // Each entry is rebuilt from its hold type and hold date, so the returned list and its
            // DatedHold objects are new, and changes to them do not reach this customer. Whatever
            // the two getters return is passed on unchanged.
            copyDatedHolds.add(new DatedHold(hold.getHoldType(), hold.getHoldDate()));

        }
        return copyDatedHolds;
    }

    /**
     * Returns a new list of hold types converted from the hold type IDs.
     * 
     * @return the list
     */
    // Quick util methods for HoldType information
    public List<HoldType> getHoldTypes() {

        final String funcName = "getHoldTypes";
        incrementApiCallCounter(funcName);
        Tracer trace = Tracer.startNewTracer(TRACER_PREFIX + funcName + NetflixConfiguration.getAppId());
        if (SUBSCRIBER_DETECT_CALLERS_DEPRECATED.get()) {
            logger.warn(SPLIT_20_WARN_STRING
                    + " you are using " + funcName);
            Thread.dumpStack();

        }
        trace.stopAndLogTracer();

        // may not have been initialized
        if (this.holdTypeIDs == null) {
            // Null ids give null rather than an empty list, and getHoldTypesAsSet passes that null
            // on to its caller.
            return null;
        }

        // Presized to the id count. The result keeps id order and duplicates, so ids [3, 3, 5]
        // give three hold types, the first two equal. A new list is built on every call.
        List<HoldType> holdTypes = new ArrayList<HoldType>(holdTypeIDs.size());
        for (Integer holdTypeID : holdTypeIDs) {
            // converts ID to HoldType
            holdTypes.add(HoldType.valueOf(holdTypeID));
        }
        return holdTypes;
    }

    /**
     * Convenience method to get the hold types as an EnumSet that is not backed
     * by the Customer object.
     * 
     * @return
     */
    @XmlTransient
    public EnumSet<HoldType> getHoldTypesAsSet() {
        final String funcName = "getHoldTypesAsSet";
        incrementApiCallCounter(funcName);
        Tracer trace = Tracer.startNewTracer(TRACER_PREFIX + funcName + NetflixConfiguration.getAppId());
        if (SUBSCRIBER_DETECT_CALLERS_DEPRECATED.get()) {
            logger.warn(SPLIT_20_WARN_STRING
                    + " you are using " + funcName);
            Thread.dumpStack();

        }
        trace.stopAndLogTracer();
        // Calling getHoldTypes here also runs its counter and tracer, so one call to this method
        // increments two counters and starts two tracers.
        List<HoldType> holdTypes = this.getHoldTypes();
        if (holdTypes == null)
            return null;
        EnumSet<HoldType> holdSet;
        // EnumSet.copyOf throws IllegalArgumentException when given an empty collection that is
        // not itself an EnumSet, because it cannot learn the enum type. The empty case therefore
        // uses noneOf(HoldType.class).
        if (!holdTypes.isEmpty()) {
            // Duplicates collapse and the order becomes enum declaration order, so a list holding
            // one type twice yields a one-element set. The set is new, so changing it leaves
            // holdTypeIDs alone.
            holdSet = EnumSet.copyOf(holdTypes);
        } else {
            holdSet = EnumSet.noneOf(HoldType.class);
        }

        return holdSet;
    }

    /**
     * Comma-separated attribute names, replaced wholesale by setMembershipAttributes.
     * getMembershipAttributes joins this with mbAttrs before parsing.
     */
    @XmlElement(name = "membershipAttributes")
    private String membershipAttributes;

    /**
     * Second comma-separated list, which addCompatibilityAttributes extends and
     * clearCompatibilityAttributes resets to null; setMembershipAttributes never touches it.
     */
    @XmlElement(name = "mbAttrs")
    private String mbAttrs;

    /**
     * Bound to the XML element stateOfRes rather than the field name.
     */
    @XmlElement(name = "stateOfRes")
    private String stateOfResidence;

    @XmlElement(name = "ccAttributes")
    private CCAttributes ccAttributes;

    @XmlElement(name = "hasQueueSortOrder")
    private Boolean hasQueueSortOrder;

    /**
     * @param membershipAttributes the membershipAttributes to set
     */
    public void setMembershipAttributes(String membershipAttributes) {
        // Replaces only membershipAttributes. Attributes added through addCompatibilityAttributes
        // survive and are still merged in by the getter.
        incrementApiCallCounter("setMembershipAttributes");
        this.membershipAttributes = membershipAttributes;
    }

    /**
     * Appends the given attributes to the compatibility attributes.
     * 
     * @param attrs the attributes to add
     */
    public void addCompatibilityAttributes(MembershipAttribute... attrs) {
        incrementApiCallCounter("addCompatibilityAttributes");
        // Checked only when the JVM runs with assertions enabled. Otherwise, a call with no
        // arguments fails at attrs[0] with ArrayIndexOutOfBoundsException.
        assert (attrs.length > 0);
        StringBuilder sb = new StringBuilder();
        // A null or empty mbAttrs gets no leading comma, so a first call with two attributes
        // yields the first, a comma, then the second. A later call puts a comma between the
        // existing text and its own attributes. Nothing removes duplicates, so adding an attribute
        // that is already present repeats it.
        if (null != this.mbAttrs && this.mbAttrs.length() > 0) {
            sb.append(this.mbAttrs).append(',').append(attrs[0]);
        } else {
            sb.append(attrs[0]);
        }
        // Starts at index 1 because the first attribute was already written above, along with the
        // decision about a leading comma.
        for (int i = 1; i < attrs.length; ++i) {
            sb.append(',').append(attrs[i].name());
        }
        // The whole string is replaced in a single assignment, so an exception inside the loop
        // leaves mbAttrs unchanged.
        this.mbAttrs = sb.toString();
    }

    public void clearCompatibilityAttributes() {
        incrementApiCallCounter("clearCompatibilityAttributes");
        // After clearing, getMembershipAttributes parses membershipAttributes alone.
        this.mbAttrs = null;
    }

    /**
     * Every call re-parses the merged text, so the returned set is rebuilt each time, and editing
     * it changes neither string field.
     */
    public EnumSet<MembershipAttribute> getMembershipAttributes() {
        final String funcName = "getMembershipAttributes";
        incrementApiCallCounter(funcName);
        Tracer trace = Tracer.startNewTracer(TRACER_PREFIX + funcName + NetflixConfiguration.getAppId());
        if (SUBSCRIBER_DETECT_CALLERS_DEPRECATED.get()) {
            logger.warn(SPLIT_20_WARN_STRING
                    + " you are using " + funcName);
            Thread.dumpStack();

        }
        trace.stopAndLogTracer();
        StringBuilder sb = new StringBuilder();
        // The joining comma is added only when both parts are present. membershipAttributes "A,B"
        // with mbAttrs "C" gives "A,B,C"; with mbAttrs null it gives "A,B"; with
        // membershipAttributes null or empty it gives mbAttrs alone.
        if (null != membershipAttributes && membershipAttributes.length() > 0) {
            sb.append(membershipAttributes);
            if (null != this.mbAttrs) {
                sb.append(',');
            }
        }
        if (null != this.mbAttrs) {
            sb.append(this.mbAttrs);
        }
        // MembershipAttribute.fromCSV turns the joined text into the set; when both fields are
        // null or empty it receives an empty string.
        return MembershipAttribute.fromCSV(sb.toString());
    }

    @XmlTransient
    public Integer getMembershipStatus() {
        // Reads the transient field, counting the call under getMembershipStatus.
        incrementApiCallCounter("getMembershipStatus");
        return membershipStatus;
    }

    @XmlTransient
    public MembershipStatus getMembershipStatusEnum() {
        // Calls getMembershipStatus twice, so each call here adds two to that counter and nothing
        // under its own name. A null status returns null without consulting MembershipStatus.
        if (null == this.getMembershipStatus()) {
            return null;
        }
        return MembershipStatus.getMembershipStatus(this.getMembershipStatus());
    }

    /**
     * @param membershipStatus the membershipStatus to set
     */
    public void setMembershipStatus(Integer membershipStatus) {
        incrementApiCallCounter("setMembershipStatus");
        this.membershipStatus = membershipStatus;
    }

    @XmlTransient
    private Integer membershipStatus;

    /**
     * @return the streamQuality
     */
    @XmlTransient
    public String getStreamQuality() {
        incrementApiCallCounter("getStreamQuality");
        return streamQuality;
    }

    /**
     * @param strQ
     *            the streamQuality to set; null or empty values are ignored
     */
    public void setStreamQuality(String strQ) {
        incrementApiCallCounter("setStreamQuality");

        // Null and empty strings are ignored rather than stored. setStreamQuality("") keeps the
        // previous value, and there is no way to clear the field through this setter.
        if (strQ != null && !strQ.isEmpty())
            this.streamQuality = strQ;
    }

    /**
     * @return the residence
     */
    @XmlTransient
    public String getStateOfResidence() {
        incrementApiCallCounter("getStateOfResidence");
        return stateOfResidence;
    }

    /**
     * @param state
     *            the residence to set
     */
    public void setStateOfResidence(String state) {
        incrementApiCallCounter("setStateOfResidence");
        this.stateOfResidence = state;
    }

    /**
     * @return the ccAttributes
     */
    @XmlTransient
    public CCAttributes getCcAttributes() {
        // Both the getter and the setter count under the key ccAttributes, so one counter covers
        // reads and writes of this field.
        incrementApiCallCounter("ccAttributes");
        return ccAttributes;
    }

    /**
     * @param ccAttributes
     *            the ccAttributes to set
     */
    public void setCcAttributes(CCAttributes ccAttributes) {
        incrementApiCallCounter("ccAttributes");
        this.ccAttributes = ccAttributes;
    }
    
    @XmlTransient
    public Boolean getHasQueueSortOrder() {
        incrementApiCallCounter("getHasQueueSortOrder");
        return this.hasQueueSortOrder;
    }
     
    public void setHasQueueSortOrder(Boolean hasQueueSortOrder) {
        incrementApiCallCounter("setHasQueueSortOrder");
        this.hasQueueSortOrder = hasQueueSortOrder;
    }
    

    
    // counter
    private void incrementApiCallCounter(String apiName) {
        // A null name skips counting instead of building a key that contains null. Each call in
        // this class passes a string constant.
        if (apiName != null) {
            // increment regardless of the setting
            Counter.increment(API_CALL_COUNTER_PREFIX + apiName + NetflixConfiguration.getAppId());
        }
    }

    /**
     * Here the tracer starts before the counter, the reverse of the other traced getters. The
     * result is the service limits' maximum number of concurrent discs, or null when no service
     * limits are set.
     */
    public Integer getMaxDiscsOut() {
        final String funcName = "getMaxDiscsOut";
        Tracer trace = Tracer.startNewTracer(TRACER_PREFIX + funcName + NetflixConfiguration.getAppId());
        incrementApiCallCounter(funcName);
        if (SUBSCRIBER_DETECT_CALLERS_DEPRECATED.get()) {
            logger.warn(SPLIT_20_WARN_STRING
                    + " you are using " + funcName);
            Thread.dumpStack();

        }
        trace.stopAndLogTracer();
        if (this.serviceLimits != null)
            return serviceLimits.getMaxConcurrentDiscs();
        else
            return null;
    }
    
    /**
     * True only when serviceLimits is set, isAccountOwner is Boolean.TRUE and the streaming units
     * type is exactly UNLIMITED. A null owner flag or a null units type gives false, because both
     * comparisons put the constant first.
     */
    public boolean canStreamToDevice() {
        incrementApiCallCounter("canStreamToDevice");
        if (this.serviceLimits != null) {
            // Reads isAccountOwner directly, so getIsAccountOwner's tracer and counter do not fire
            // here.
            return Boolean.TRUE.equals(this.isAccountOwner) && "UNLIMITED".equals(this.serviceLimits.getStreamingUnitsType());
        } else {
            return false;
        }
    }

    /**
     * @return the encLogin
     */
    @XmlTransient
    public String getEncLogin() {
        incrementApiCallCounter("getEncLogin");
        return encLogin;
    }

    /**
     * @param encLogin the encLogin to set
     */
    public void setEncLogin(String encLogin) {
        incrementApiCallCounter("setEncLogin");
        this.encLogin = encLogin;
    }

    @XmlElement(name = "encLogin")
    private String encLogin;
    
    /**
     * Reads fields directly, so printing fires no counters or tracers. Null fields are left out,
     * and the text starts with "{ " and ends with " }".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{ ");
        if (firstName != null) {
            sb.append("firstName=").append(firstName).append(", ");
        }

        if (lastName != null) {
            sb.append("lastName=").append(lastName).append(", ");
        }

        if (GUID != null) {
            sb.append("GUID=").append(GUID).append(", ");
        }

        if (customerID != null) {
            sb.append("customerID=").append(customerID).append(", ");
        }

        if (accountOwnerID != null) {
            sb.append("accountOwnerID=").append(accountOwnerID).append(", ");
        }

        if (apiToken != null) {
            sb.append("apiToken=").append(apiToken).append(", ");
        }

        if (profileToken != null) {
            sb.append("profileToken=").append(profileToken).append(", ");
        }

        if (trackingToken != null) {
            sb.append("trackingToken=").append(trackingToken).append(", ");
        }

        if (memberSince != null) {
            sb.append("memberSince=").append(memberSince).append(", ");
        }

        if (subscriberID != null) {
            sb.append("subscriberID=").append(subscriberID).append(", ");
        }

        if (subscriptionID != null) {
            sb.append("subscriptionID=").append(subscriptionID).append(", ");
        }

        if (passwordVersion != null) {
            sb.append("passwordVersion=").append(passwordVersion).append(", ");
        }

        if (birthYear != null) {
            sb.append("birthYear=").append(birthYear).append(", ");
        }

        if (age != null) {
            sb.append("age=").append(age).append(", ");
        }

        if (gender != null) {
            sb.append("gender=").append(gender).append(", ");
        }

        if (maturityLevel != null) {
            sb.append("maturityLevel=").append(maturityLevel).append(", ");
        }

        if (cps != null) {
            sb.append("cps=").append(cps).append(", ");
        }

        if (isAccountOwner != null) {
            sb.append("isAccountOwner=").append(isAccountOwner).append(", ");
        }

        if (canWatchNow != null) {
            sb.append("canWatchNow=").append(canWatchNow).append(", ");
        }

        if (communityNickname != null) {
            sb.append("communityNickname=").append(communityNickname).append(", ");
        }

        // Nested values print through their own toString, so their format depends on those
        // classes.
        if (serviceLimits != null) {
            sb.append("serviceLimits=").append(serviceLimits.toString()).append(", ");
        }

        if (mediaPrefs != null) {
            sb.append("mediaPrefs=").append(mediaPrefs.toString()).append(", ");
        }

        if (adjustments != null) {
            sb.append("adjustments=").append(adjustments.toString()).append(", ");
        }

        if (testerTypes != null) {
            sb.append("testerTypes=").append(testerTypes.toString()).append(", ");
        }

        if (testerTypeFlags != null) {
            sb.append("testerTypeFlags=").append(testerTypeFlags.toString()).append(", ");
        }

        if (xbox != null) {
            sb.append(", ");
            sb.append("xbox=").append(xbox.toString());
        }

        if (appleTv != null) {
            sb.append(", ");
            sb.append("appleTv=").append(appleTv.toString());
        }

        if (samsung != null) {
            sb.append(", ");
            sb.append("samsung=").append(samsung.toString());
        }

        if (facebook != null) {
            sb.append(", ");
            sb.append("facebook=").append(facebook.toString());
        }
        if (i18n != null) {
            sb.append(", ");
            sb.append("i18n=").append(i18n.toString());
        }

        // Hold types are printed as the raw numeric ids, not converted through HoldType.
        if (holdTypeIDs != null) {
            sb.append(", ");
            sb.append("holdTypeIDs=").append(holdTypeIDs.toString());
        }

        if (membershipAttributes != null) {
            sb.append(", ");
            sb.append("membershipAttributes=").append(membershipAttributes);
        }

        if (streamQuality != null) {
            sb.append(", ");
            sb.append("streamQuality=").append(streamQuality);
        }

        // membershipStatus is printed as the raw Integer even though it is not part of the XML.
        if (membershipStatus != null) {
            sb.append(", ");
            sb.append("membershipStatus=").append(membershipStatus);
        }

        if (null != emailUnsubscribeToken) {
            sb.append(", ");
            sb.append("emailUnsubscribeToken=").append(emailUnsubscribeToken);
        }
        
        if (null != cryptexEmail) {
            sb.append(", ");
            sb.append("cryptexEmail=").append(cryptexEmail);
        }
        
        if (null != encryptedEmail) {
            sb.append(", ");
            sb.append("encryptedEmail=").append(encryptedEmail);
        }
        
        if (null != cryptexPwd) {
            sb.append(", ");
            sb.append("cryptexPwd=").append(cryptexPwd);
        }
        
        if (null != encryptedPwd) {
            sb.append(", ");
            sb.append("encryptedPwd=").append(encryptedPwd);
        }
        
        if (null != emailFingerPrint) {
            sb.append(", ");
            sb.append("emailFingerPrint=").append(emailFingerPrint);
        }
        
        if (null != passwordFingerprint) {
            sb.append(", ");
            sb.append("passwordFingerprint=").append(passwordFingerprint);
        }
        
        if (null != newEmailFingerPrint) {
            sb.append(", ");
            sb.append("newEmailFingerPrint=").append(newEmailFingerPrint);
        }
        
        if (null != newPasswordFingerprint) {
            sb.append(", ");
            sb.append("newPasswordFingerprint=").append(newPasswordFingerprint);
        }
        
        if (null != emailDomain) {
            sb.append(", ");
            sb.append("emailDomain=").append(emailDomain);
        }
        
        if (null != encLogin) {
            sb.append(", ");
            sb.append("encLogin=").append(encLogin);
        }
        
        sb.append(" }");
        return sb.toString();
    }

    /**
     * Folds each listed field into result with multiplier 31, with a null field adding 0; int
     * arithmetic wraps on overflow. With GUID hashing to 5, the result after GUID is 31*1+5=36,
     * and each later null field then just multiplies by 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((GUID == null) ? 0 : GUID.hashCode());
        result = prime * result + ((accountOwnerID == null) ? 0 : accountOwnerID.hashCode());
        result = prime * result + ((adjustments == null) ? 0 : adjustments.hashCode());
        result = prime * result + ((age == null) ? 0 : age.hashCode());
        result = prime * result + ((apiToken == null) ? 0 : apiToken.hashCode());
        result = prime * result + ((birthYear == null) ? 0 : birthYear.hashCode());
        result = prime * result + ((canWatchNow == null) ? 0 : canWatchNow.hashCode());
        result = prime * result + ((communityNickname == null) ? 0 : communityNickname.hashCode());
        result = prime * result + ((cps == null) ? 0 : cps.hashCode());
        result = prime * result + ((customerID == null) ? 0 : customerID.hashCode());
        result = prime * result + ((emailAddress == null) ? 0 : emailAddress.hashCode());
        result = prime * result + ((facebook == null) ? 0 : facebook.hashCode());
        result = prime * result + ((firstName == null) ? 0 : firstName.hashCode());
        result = prime * result + ((gender == null) ? 0 : gender.hashCode());
        result = prime * result + ((holdTypeIDs == null) ? 0 : holdTypeIDs.hashCode());
        result = prime * result + ((i18n == null) ? 0 : i18n.hashCode());
        result = prime * result + ((isAccountOwner == null) ? 0 : isAccountOwner.hashCode());
        result = prime * result + ((lastName == null) ? 0 : lastName.hashCode());
        result = prime * result + ((maturityLevel == null) ? 0 : maturityLevel.hashCode());
        result = prime * result + ((mbAttrs == null) ? 0 : mbAttrs.hashCode());
        result = prime * result + ((mediaPrefs == null) ? 0 : mediaPrefs.hashCode());
        result = prime * result + ((optedOutMailingLists == null) ? 0 : optedOutMailingLists.hashCode());
        result = prime * result + ((memberSince == null) ? 0 : memberSince.hashCode());
        result = prime * result + ((membershipAttributes == null) ? 0 : membershipAttributes.hashCode());
        result = prime * result + ((membershipStatus == null) ? 0 : membershipStatus.hashCode());
        result = prime * result + ((password == null) ? 0 : password.hashCode());
        result = prime * result + ((passwordFingerprint == null) ? 0 : passwordFingerprint.hashCode());
        result = prime * result + ((newPasswordFingerprint == null) ? 0 : newPasswordFingerprint.hashCode());
        result = prime * result + ((passwordVersion == null) ? 0 : passwordVersion.hashCode());
        result = prime * result + ((profileToken == null) ? 0 : profileToken.hashCode());
        result = prime * result + ((serviceLimits == null) ? 0 : serviceLimits.hashCode());
        result = prime * result + ((streamQuality == null) ? 0 : streamQuality.hashCode());
        result = prime * result + ((subscriberID == null) ? 0 : subscriberID.hashCode());
        result = prime * result + ((subscriptionID == null) ? 0 : subscriptionID.hashCode());
        result = prime * result + ((testerTypeFlags == null) ? 0 : testerTypeFlags.hashCode());
        result = prime * result + ((testerTypes == null) ? 0 : testerTypes.hashCode());
        result = prime * result + ((trackingToken == null) ? 0 : trackingToken.hashCode());
        result = prime * result + ((emailUnsubscribeToken == null) ? 0 : emailUnsubscribeToken.hashCode());
        result = prime * result + ((cryptexEmail == null) ? 0 : cryptexEmail.hashCode());
        result = prime * result + ((encryptedEmail == null) ? 0 : encryptedEmail.hashCode());
        result = prime * result + ((cryptexPwd == null) ? 0 : cryptexPwd.hashCode());
        result = prime * result + ((encryptedPwd == null) ? 0 : encryptedPwd.hashCode());
        result = prime * result + ((emailFingerPrint == null) ? 0 : emailFingerPrint.hashCode());
        result = prime * result + ((newEmailFingerPrint == null) ? 0 : newEmailFingerPrint.hashCode());
        result = prime * result + ((encLogin == null) ? 0 : encLogin.hashCode());
        return result;
    }

    /**
     * Compares field by field with null-safe checks. profileName, avatarImage, strProfileKey,
     * experienceType, isProfileFirstUse, emailDomain, customerProtected, social, datedHolds,
     * stateOfResidence, ccAttributes, hasQueueSortOrder and modifiedFields take no part, so
     * customers that differ only in those fields are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Uses getClass rather than instanceof, so an instance of any subclass never equals a
        // plain Customer, which keeps the relation symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Customer other = (Customer) obj;
        // Each block treats two nulls as equal and a null against a non-null as different, then
        // delegates to the field's own equals.
        if (GUID == null) {
            if (other.GUID != null) {
                return false;
            }
        } else if (!GUID.equals(other.GUID)) {
            return false;
        }
        if (accountOwnerID == null) {
            if (other.accountOwnerID != null) {
                return false;
            }
        } else if (!accountOwnerID.equals(other.accountOwnerID)) {
            return false;
        }
        if (adjustments == null) {
            if (other.adjustments != null) {
                return false;
            }
        } else if (!adjustments.equals(other.adjustments)) {
            return false;
        }
        if (age == null) {
            if (other.age != null) {
                return false;
            }
        } else if (!age.equals(other.age)) {
            return false;
        }
        if (apiToken == null) {
            if (other.apiToken != null) {
                return false;
            }
        } else if (!apiToken.equals(other.apiToken)) {
            return false;
        }
        if (birthYear == null) {
            if (other.birthYear != null) {
                return false;
            }
        } else if (!birthYear.equals(other.birthYear)) {
            return false;
        }
        if (canWatchNow == null) {
            if (other.canWatchNow != null) {
                return false;
            }
        } else if (!canWatchNow.equals(other.canWatchNow)) {
            return false;
        }
        if (communityNickname == null) {
            if (other.communityNickname != null) {
                return false;
            }
        } else if (!communityNickname.equals(other.communityNickname)) {
            return false;
        }
        if (cps == null) {
            if (other.cps != null) {
                return false;
            }
        } else if (!cps.equals(other.cps)) {
            return false;
        }
        if (customerID == null) {
            if (other.customerID != null) {
                return false;
            }
        } else if (!customerID.equals(other.customerID)) {
            return false;
        }
        if (emailAddress == null) {
            if (other.emailAddress != null) {
                return false;
            }
        } else if (!emailAddress.equals(other.emailAddress)) {
            return false;
        }
        if (facebook == null) {
            if (other.facebook != null) {
                return false;
            }
        } else if (!facebook.equals(other.facebook)) {
            return false;
        }
        if (samsung == null) {
            if (other.samsung != null) {
                return false;
            }
        } else if (!samsung.equals(other.samsung)) {
            return false;
        }
        if (xbox == null) {
            if (other.xbox != null) {
                return false;
            }
        } else if (!xbox.equals(other.xbox)) {
            return false;
        }
        if (appleTv == null) {
            if (other.appleTv != null) {
                return false;
            }
        } else if (!appleTv.equals(other.appleTv)) {
            return false;
        }
        if (firstName == null) {
            if (other.firstName != null) {
                return false;
            }
        } else if (!firstName.equals(other.firstName)) {
            return false;
        }
        if (gender == null) {
            if (other.gender != null) {
                return false;
            }
        } else if (!gender.equals(other.gender)) {
            return false;
        }
        if (holdTypeIDs == null) {
            if (other.holdTypeIDs != null) {
                return false;
            }
        } else if (!holdTypeIDs.equals(other.holdTypeIDs)) {
            return false;
        }
        if (i18n == null) {
            if (other.i18n != null) {
                return false;
            }
        } else if (!i18n.equals(other.i18n)) {
            return false;
        }
        if (isAccountOwner == null) {
            if (other.isAccountOwner != null) {
                return false;
            }
        } else if (!isAccountOwner.equals(other.isAccountOwner)) {
            return false;
        }
        if (lastName == null) {
            if (other.lastName != null) {
                return false;
            }
        } else if (!lastName.equals(other.lastName)) {
            return false;
        }
        if (maturityLevel == null) {
            if (other.maturityLevel != null) {
                return false;
            }
        } else if (!maturityLevel.equals(other.maturityLevel)) {
            return false;
        }
        if (mbAttrs == null) {
            if (other.mbAttrs != null) {
                return false;
            }
        } else if (!mbAttrs.equals(other.mbAttrs)) {
            return false;
        }
        if (mediaPrefs == null) {
            if (other.mediaPrefs != null) {
                return false;
            }
        } else if (!mediaPrefs.equals(other.mediaPrefs)) {
            return false;
        }
        if (optedOutMailingLists == null) {
            if (other.optedOutMailingLists !=null) {
                return false;
            }
        } else if (!optedOutMailingLists.equals(other.optedOutMailingLists)) {
            return false;
        }
        if (memberSince == null) {
            if (other.memberSince != null) {
                return false;
            }
        } else if (!memberSince.equals(other.memberSince)) {
            return false;
        }
        if (membershipAttributes == null) {
            if (other.membershipAttributes != null) {
                return false;
            }
        } else if (!membershipAttributes.equals(other.membershipAttributes)) {
            return false;
        }
        if (membershipStatus == null) {
            if (other.membershipStatus != null) {
                return false;
            }
        } else if (!membershipStatus.equals(other.membershipStatus)) {
            return false;
        }
        if (password == null) {
            if (other.password != null) {
                return false;
            }
        } else if (!password.equals(other.password)) {
            return false;
        }
        if (passwordFingerprint == null) {
            if (other.passwordFingerprint != null) {
                return false;
            }
        } else if (!passwordFingerprint.equals(other.passwordFingerprint)) {
            return false;
        }
        if (newPasswordFingerprint == null) {
            if (other.newPasswordFingerprint != null) {
                return false;
            }
        } else if (!newPasswordFingerprint.equals(other.newPasswordFingerprint)) {
            return false;
        }
        if (passwordVersion == null) {
            if (other.passwordVersion != null) {
                return false;
            }
        } else if (!passwordVersion.equals(other.passwordVersion)) {
            return false;
        }
        if (profileToken == null) {
            if (other.profileToken != null) {
                return false;
            }
        } else if (!profileToken.equals(other.profileToken)) {
            return false;
        }
        if (serviceLimits == null) {
            if (other.serviceLimits != null) {
                return false;
            }
        } else if (!serviceLimits.equals(other.serviceLimits)) {
            return false;
        }
        if (streamQuality == null) {
            if (other.streamQuality != null) {
                return false;
            }
        } else if (!streamQuality.equals(other.streamQuality)) {
            return false;
        }
        if (subscriberID == null) {
            if (other.subscriberID != null) {
                return false;
            }
        } else if (!subscriberID.equals(other.subscriberID)) {
            return false;
        }
        if (subscriptionID == null) {
            if (other.subscriptionID != null) {
                return false;
            }
        } else if (!subscriptionID.equals(other.subscriptionID)) {
            return false;
        }
        if (testerTypeFlags == null) {
            if (other.testerTypeFlags != null) {
                return false;
            }
        } else if (!testerTypeFlags.equals(other.testerTypeFlags)) {
            return false;
        }
        if (testerTypes == null) {
            if (other.testerTypes != null) {
                return false;
            }
        } else if (!testerTypes.equals(other.testerTypes)) {
            return false;
        }
        if (trackingToken == null) {
            if (other.trackingToken != null) {
                return false;
            }
        } else if (!trackingToken.equals(other.trackingToken)) {
            return false;
        }
        if (emailUnsubscribeToken == null) {
            if (other.emailUnsubscribeToken != null) {
                return false;
            }
        } else if (!emailUnsubscribeToken.equals(other.emailUnsubscribeToken)) {
            return false;
        }
        if (cryptexEmail == null) {
            if (other.cryptexEmail != null) {
                return false;
            }
        } else if (!cryptexEmail.equals(other.cryptexEmail)) {
            return false;
        }
        if (encryptedEmail == null) {
            if (other.encryptedEmail != null) {
                return false;
            }
        } else if (!encryptedEmail.equals(other.encryptedEmail)) {
            return false;
        }
        if (cryptexPwd == null) {
            if (other.cryptexPwd != null) {
                return false;
            }
        } else if (!cryptexPwd.equals(other.cryptexPwd)) {
            return false;
        }
        if (encryptedPwd == null) {
            if (other.encryptedPwd != null) {
                return false;
            }
        } else if (!encryptedPwd.equals(other.encryptedPwd)) {
            return false;
        }
        if (emailFingerPrint == null) {
            if (other.emailFingerPrint != null) {
                return false;
            }
        } else if (!emailFingerPrint.equals(other.emailFingerPrint)) {
            return false;
        }
        if (newEmailFingerPrint == null) {
            if (other.newEmailFingerPrint != null) {
                return false;
            }
        } else if (!newEmailFingerPrint.equals(other.newEmailFingerPrint)) {
            return false;
        }
        if (encLogin == null) {
            if (other.encLogin != null) {
                return false;
            }
        } else if (!encLogin.equals(other.encLogin)) {
            return false;
        }
        // Reached only when every compared field matched.
        return true;
    }
}

/*
 * Builds a chainable batch of account-level changes for one account owner. Each method validates
 * its arguments, records one or more schema-keyed values through the inherited addUpdate, and
 * returns this. The constructors pass the operation (UPDATE by default) and the owner id to
 * CustomerUpdates, and updateCountryOfRegistration later reads that operation back. Single-valued
 * fields use the two-argument addUpdate. Multi-valued fields (tester flags, holds, dated holds,
 * opt-out mail ids, XUIDs, Samsung ids) use a key plus a value, where NULL_STRING as the value
 * removes that key and NULL_STRING as both key and value removes every entry.
 */
package com.netflix.custeng.subscriber.model.mutations;

import com.google.common.base.Strings;
import com.netflix.custeng.subscriber.model.SubscriberSchema;
import com.netflix.exception.CheckedNetflixException;
import com.netflix.membership.BillingPartner;
import com.netflix.membership.HoldType;
import com.netflix.membership.MembershipStatus;
import com.netflix.membership.TesterType;
import com.netflix.membership.TesterType.TesterFlag;

import java.util.Arrays;
import java.util.Date;

public final class AccountUpdates extends CustomerUpdates
{
    /**
     * Defaults to UPDATE, so on an instance built here updateCountryOfRegistration always throws.
     */
    public AccountUpdates(long acctOwnerId) {
        super(UpdateOperation.UPDATE, acctOwnerId );
    }
    /**
     * Pass UpdateOperation.INSERT when the batch must include the country of registration, since
     * that setter accepts no other operation.
     */
    public AccountUpdates(UpdateOperation updateOperation, long acctOwnerId) {
        super(updateOperation, acctOwnerId );
    }
    
    /**
     * <b>Set:</b> &nbsp; <code>CountryOfRegistration</code>
     */
    public AccountUpdates updateCountryOfRegistration(String regCountry) throws UpdateException {
        // The operation comes from the state held by the superclass, fixed when the object was
        // constructed. Any value other than INSERT, including UPDATE, is rejected before anything
        // is recorded.
        if(getUpdates().getUpdateOperation() != UpdateOperation.INSERT)
            throw new UpdateException("Country of registration may only be set once, when customer registers!");

        addUpdate(SubscriberSchema.country_of_reg, regCountry);
        return this;
    }
    /**
     * <b>Set:</b> &nbsp; <code>CountryOfSignUp</code>
     */
    public AccountUpdates updateCountryOfSignUp(String signUpCountry) throws UpdateException {
        // No argument check here: the value, null included, goes to addUpdate as given. The same
        // holds for the plain Long, Integer, Date and Boolean setters that follow.
        addUpdate(SubscriberSchema.country_of_signup, signUpCountry);
        return this;
    }

    /**
     * <b>Set:</b> &nbsp; <code>SoCid</code>
     */
    public AccountUpdates updateSubscriberID(Long soCustId) throws UpdateException {
        addUpdate(SubscriberSchema.so_cid, soCustId);
        return this;
    }
    /**
     * <b>Set:</b> &nbsp; <code>SubscriptionId</code>
     */
    public AccountUpdates updateSubscriptionID(Long subId) throws UpdateException {
        addUpdate(SubscriberSchema.subscription_id, subId);
        return this;
    }
    /**
     * <b>Set:</b> &nbsp; <code>PeriodNumber</code>
     */
    public AccountUpdates updatePeriodNumber(Integer periodNumber) throws UpdateException {
        addUpdate(SubscriberSchema.sc_period_num, periodNumber);
        return this;
    }
    /**
     * <b>Set:</b> &nbsp; <code>SubscriptionStart</code>
     */
    public AccountUpdates updateSubscriptionStart(Date started) throws UpdateException {
        addUpdate(SubscriberSchema.sc_subscription_start, started);
        return this;
    }
    /**
     * <b>Set:</b> &nbsp; <code>ServiceEnd</code>
     */
    public AccountUpdates updateServiceEnd(Date end) throws UpdateException {
        addUpdate(SubscriberSchema.sc_service_end, end);
        return this;
    }
    /**
     * <b>Set:</b> &nbsp; <code>PeriodStart</code>
     */
    public AccountUpdates updatePeriodStart(Date periodStart) throws UpdateException {
        addUpdate(SubscriberSchema.sc_period_start, periodStart);
        return this;
    }
    /**
     * <b>Set:</b> &nbsp; <code>PeriodEnd</code>
     */
    public AccountUpdates updatePeriodEnd(Date periodEnd) throws UpdateException {
        addUpdate(SubscriberSchema.sc_period_end, periodEnd);
        return this;
    }

    /**
     * <b>Set:</b> &nbsp; <code>CancelRequestedTS</code>
     */
    public AccountUpdates updateCancelRequestedTS(Date cancelRequestedTS) throws UpdateException {
        addUpdate(SubscriberSchema.sc_cancel_requested_ts, cancelRequestedTS);
        return this;
    }
    /**
     * <b>Set:</b> &nbsp; <code>HasDVD</code>
     */
    public AccountUpdates updateHasDVD(boolean hasDVD) throws UpdateException {
        // Takes a primitive boolean, so the recorded value is autoboxed and can never be null,
        // unlike the Boolean setters below.
        addUpdate(SubscriberSchema.has_dvd, hasDVD);
        return this;
    }
    /**
     * <b>Set:</b> &nbsp; <code>HasAutoPlayback</code>
     */
    public AccountUpdates updateHasAutoPlayback(Boolean hasAutoPlayback) throws UpdateException {
        addUpdate(SubscriberSchema.has_autoplayback, hasAutoPlayback);
        return this;
    }
    /**
     * <b>Set:</b> &nbsp; <code>HasService</code>
     */
    public AccountUpdates updateHasService(Boolean hasService) throws UpdateException {
        addUpdate(SubscriberSchema.has_service, hasService);
        return this;
    }
    /**
     * <b>Set:</b> &nbsp; <code>TesterType</code>
     */
    public AccountUpdates updateTesterTypes(TesterFlag... testerTypeFlags) throws UpdateException {
        // A call with no arguments gives an empty array, and an explicit null array gives null.
        // Both are rejected before a TesterType is built.
        if(testerTypeFlags == null || testerTypeFlags.length == 0 )
            throw new UpdateException("List of tester type flags may not be null or empty");

        // The flags are wrapped and validated here so the error message can list the flags exactly
        // as the caller passed them.
        TesterType tester = new TesterType(testerTypeFlags);
        try {
            tester.validate();
        } catch (CheckedNetflixException ex) {
            throw new UpdateException("Invalid combination of tester type flags specified: " + Arrays.asList(testerTypeFlags), ex);
        }
        // Delegating repeats the emptiness and validity checks, and adds the rejection of the
        // unknown flag and the per-flag recording.
        updateTesterTypes(tester);
        return this;
    }
    /**
     * <b>Set:</b> &nbsp; <code>TesterType</code>
     */
    public AccountUpdates updateTesterTypes(TesterType testerType) throws UpdateException {
        // Flags are read back as strings from the TesterType, so an empty flag collection is
        // rejected just like a null argument.
        if(testerType == null || testerType.getTesterFlags().size() == 0)
            throw new UpdateException("List of tester type flags may not be null or empty");
        try {
            testerType.validate();
        } catch (CheckedNetflixException ex) {
            throw new UpdateException("Invalid combination of tester type flags specified: " + testerType.toString(), ex);
        }
        
        for(String testerFlag : testerType.getTesterFlags()) {
            // The loop records flags in iteration order. If unknown appears after other flags,
            // those earlier flags are already recorded when this throws. For example, with flags
            // alpha then unknown, alpha is added and then the exception is raised.
            if(TesterFlag.valueOf(testerFlag) == TesterFlag.unknown) {
                throw new UpdateException("TesterFlag.unknown is not supported, " +
                        "you can use removeAllTesterTypes() to remove all tester flags instead.");
            }

            // Each flag name is both the key and the value, so every flag becomes its own entry of
            // the multi-valued field.
            addUpdate(SubscriberSchema.tester_type_flag, testerFlag, testerFlag);
        }
        return this;
    }
    /**
     * <b>Remove:</b> &nbsp; ALL <code>TesterType</code>s
     */
    public AccountUpdates removeAllTesterTypes() throws UpdateException {
        // NULL_STRING as both key and value marks the whole tester flag field for removal rather
        // than one flag.
        addUpdate(SubscriberSchema.tester_type_flag, NULL_STRING, NULL_STRING);
        return this;
    }
    /**
     * <b>Set:</b> &nbsp; <code>Set.MembershipStatus</code>
     */
    public AccountUpdates updateMembershipStatus(MembershipStatus status) throws UpdateException {
        if (status == null) throw new UpdateException("Membership status can not be null!");
        
        // The enum's getValue() result is stored, not the constant itself.
        addUpdate(SubscriberSchema.membership_status, status.getValue());
        return this;
    }
    /**
     * <b>Set:</b> &nbsp; <code>Set.ViewablePermission</code>
     */
    public AccountUpdates updateViewablePermission(String permission) throws UpdateException {
        // Only null is rejected; an empty permission string is recorded, unlike the handle and
        // signature setters that use Strings.isNullOrEmpty.
        if (null == permission) throw new UpdateException("Set.ViewablePermission can not be null!");
        
        addUpdate(SubscriberSchema.viewablePermission, permission);
        return this;
    }
    /**
     * <b>Set:</b> &nbsp; <code>Set.BillingPartner</code>
     */
    public AccountUpdates updateBillingPartner(BillingPartner partner) throws UpdateException {
        if (partner == null) throw new UpdateException("Provide Billing Partner, currently passed in as NULL");
        
        addUpdate(SubscriberSchema.billing_partner, partner.getValue());
        return this;
    }
    /**
     * <b>Set:</b> &nbsp; <code>Set.BillingPartner</code>,
     * <b>Set:</b> &nbsp; <code>Set.BillingPartnerHandle</code> and
     * <b>Set:</b> &nbsp; <code>Set.BillingPartnerIndex</code>
     */
    public AccountUpdates updateBillingPartnerHandleIndex(BillingPartner partner,
            String billingPartnerHandle, String billingPartnerIndex) throws UpdateException {
        if (partner == null) throw new UpdateException("Provide Billing Partner, currently passed in as NULL");
        // The handle must be non-null and non-empty, but the message mentions only null.
        if (Strings.isNullOrEmpty(billingPartnerHandle)) 
            throw new UpdateException("BillingPartnerHandle can not be null!");
        // Partner and handle are recorded before the index is examined. An iTunes partner with a
        // missing index therefore throws after these two values are already in the batch.
        addUpdate(SubscriberSchema.billing_partner, partner.getValue());
        addUpdate(SubscriberSchema.billing_partner_handle, billingPartnerHandle);
        // For a partner that is not iTunes, a null or empty index is simply skipped. No index
        // update is recorded, so this call never clears an existing index.
        if (Strings.isNullOrEmpty(billingPartnerIndex)) {
            if (partner.isItunesPartner())
                throw new UpdateException("BillingPartnerIndex cannot be null for iTunes");
        } else 
            addUpdate(SubscriberSchema.billing_partner_index, billingPartnerIndex);
        return this;
    }
    /**
     * <b>Set:</b> &nbsp; <code>Set.BillingPartnerIndex</code>
     */
    public AccountUpdates updateBillingPartnerIndex(String billingPartnerIndex) throws UpdateException {
        // Null and empty strings are both rejected, although the message mentions only null.
        if (Strings.isNullOrEmpty(billingPartnerIndex)) 
            throw new UpdateException("BillingPartnerIndex cannot be null");
        addUpdate(SubscriberSchema.billing_partner_index, billingPartnerIndex);
        return this;
    }
    /**
     * <b>Set:</b> &nbsp; <code>Set.AcctEventGUID</code>
     */
    public AccountUpdates updateAccountEventGUID(String accountEventGUID) throws UpdateException {        
        // Unlike the signature and logged-GUID setters, the event GUID has no null or empty check.
        addUpdate(SubscriberSchema.acct_event_guid, accountEventGUID);
        return this;
    }
    /**
     * <b>Set:</b> &nbsp; <code>Set.AcctEventSign</code>
     */
    public AccountUpdates updateAccountEventSignature(String accountEventSignature) throws UpdateException {
        if (Strings.isNullOrEmpty(accountEventSignature)) 
            throw new UpdateException("Provide AccountEventSignature, currently passed in as NULL or empty");
        
        addUpdate(SubscriberSchema.acct_event_sign, accountEventSignature);
        return this;
    }
    /**
     * <b>Set:</b> &nbsp; <code>Set.BillingPartnerHandle</code>
     */
    public AccountUpdates updateBillingPartnerHandle(String billingPartnerHandle) throws UpdateException {
        if (Strings.isNullOrEmpty(billingPartnerHandle)) 
            throw new UpdateException("Provide BillingPartnerHandle, currently passed in as NULL or empty");

        addUpdate(SubscriberSchema.billing_partner_handle, billingPartnerHandle);
        return this;
    }

    /**
     * <b>Set:</b> &nbsp; <code>logged_acct_event_guid</code>
     */
    public AccountUpdates updateLastLoggedEventGUID(String loggedAcctEventGUID) throws UpdateException {
        if (Strings.isNullOrEmpty(loggedAcctEventGUID)) 
            throw new UpdateException("Provide loggedAcctEventGUID, currently passed in as NULL or empty");
        
        addUpdate(SubscriberSchema.logged_acct_event_guid, loggedAcctEventGUID);
        return this;
    }
    
    /**
     * <b>Set:</b> &nbsp; <code>has_rejoined</code>
     */
    public AccountUpdates updateHasRejoined(Boolean hasRejoined) throws UpdateException {
        addUpdate(SubscriberSchema.has_rejoined, hasRejoined);
        return this;
    }
    
    /**
     * <b>Add:</b> &nbsp; <code>hold</code>
     */
    public AccountUpdates addHold(HoldType hold) throws UpdateException {
        // The hold's integer value, as a decimal string, is the key, and the same integer is the
        // value. A hold whose intValue() is 3 records key "3" with value 3. The hold is
        // dereferenced with no null check, so it must be non-null.
        addUpdate(SubscriberSchema.hold, Integer.toString(hold.intValue()), hold.intValue());
        return this;
    }
    /**
     * <b>Remove:</b> &nbsp; <code>hold</code>
     */
    public AccountUpdates removeHold(HoldType hold) throws UpdateException {
        // Uses the same "intValue as string" key as addHold, with NULL_STRING as the value, so
        // only that one hold entry is removed.
        addUpdate(SubscriberSchema.hold, Integer.toString(hold.intValue()), NULL_STRING);
        return this;
    }

    /**
     * <b>Add:</b> &nbsp; <code>dated_hold</code>
     */
    public AccountUpdates addDatedHold(HoldType hold, Date holdDate) throws UpdateException {
        // Both the hold and the date are checked here. removeDatedHold below checks neither and
        // dereferences the hold directly.
        if(hold == null || holdDate == null)
            throw new UpdateException("Can't add Null HoldType or HoldDate");

        // The key is the hold's integer as a string and the value is the date. A second add with
        // the same hold supplies a new date under the same key.
        addUpdate(SubscriberSchema.dated_hold, Integer.toString(hold.intValue()), holdDate);
        return this;
    }
    /**
     * <b>Remove:</b> &nbsp; <code>dated_hold</code>
     */
    public AccountUpdates removeDatedHold(HoldType hold) throws UpdateException {
        addUpdate(SubscriberSchema.dated_hold, Integer.toString(hold.intValue()), NULL_STRING);
        return this;
    }
    
    /**
     * <b>Set:</b> &nbsp; <code>stream_quality</code>
     */
    public AccountUpdates updateStreamQuality(StreamQuality quality) throws UpdateException {
        // The enum is turned into a string through the inherited nullSafeEnumName rather than
        // name(), so quality is not dereferenced in this method.
        addUpdate(SubscriberSchema.stream_quality, nullSafeEnumName(quality) );
        return this;
    }
    /**
     * <b>Set:</b> &nbsp; <code>in_free_trial</code>
     */
    public AccountUpdates updateInFreeTrial(Boolean flag) throws UpdateException {
        addUpdate(SubscriberSchema.in_free_trial, flag);
        return this;
    }

    /**
     * <b>Set:</b> &nbsp; <code>isProtected</code>
     */
    public AccountUpdates updateIsProtected(Boolean state) throws UpdateException {
        addUpdate(SubscriberSchema.isProtected, state);
        return this;
    }    
    /**
     * <b>Add:</b> &nbsp; <code>opt_out_mail_id</code>
     */
    public AccountUpdates addMailingListOptOut(long... mailingListIds) throws UpdateException {
        // Only a null array is rejected. An empty array loops zero times, records nothing and
        // still returns this.
        if(mailingListIds == null)
            throw new UpdateException("opt out mailing list IDs can not be null!");

        for( long mailingListId : mailingListIds) {
            // Id 42 becomes "42", used as both key and value, the same add pattern as XUIDs and
            // Samsung ids.
            String mailId = Long.toString(mailingListId);
            addUpdate(SubscriberSchema.opt_out_mail_id, mailId, mailId);
        }
        return this;
    }
    /**
     * <b>Remove:</b> &nbsp; <code>opt_out_mail_id</code>
     */
    public AccountUpdates removeMailingListOptOut(long... mailingListIds) throws UpdateException {
        if(mailingListIds == null)
            throw new UpdateException("opt out mailing list IDs can not be null!");

        for( long mailingListId : mailingListIds) {
            // Each id is removed individually by mapping its string key to NULL_STRING. Ids never
            // added are still sent as removals.
            addUpdate(SubscriberSchema.opt_out_mail_id, Long.toString(mailingListId), NULL_STRING);
        }
        return this;
    }

    /**
     * <b>Set:</b> &nbsp; <code>AppleTVId</code> and <code>AppleTVConnectStatus</code>
     */
    public AccountUpdates associateAppleTV(String applTVId, AppleTVConnectionStatus connectStatus) throws UpdateException {
        // Both arguments are checked before either field is recorded, so the id and the status
        // enter the batch together or not at all.
        if (Strings.isNullOrEmpty(applTVId)) throw new UpdateException("AppleTV ID can not be null!");
        if (connectStatus == null) throw new UpdateException("AppleTV connect status can not be null!");

        addUpdate(SubscriberSchema.appltv_id, applTVId);
        // The enum constant's name(), for example "enabled", is what gets stored.
        addUpdate(SubscriberSchema.appltv_connect_status, connectStatus.name());
        return this;
    }

    /**
     * <b>Set:</b> &nbsp; <code>AppleTVConnectStatus</code>
     */
    public AccountUpdates updateAppleTVConnectionStatus(AppleTVConnectionStatus connectStatus) throws UpdateException {
        if (connectStatus == null) throw new UpdateException("AppleTV connect status can not be null!");

        addUpdate(SubscriberSchema.appltv_connect_status, connectStatus.name());
        return this;
    }

    /**
     * <b>Remove:</b> &nbsp; <code>AppleTVId</code> and <code>AppleTVConnectStatus</code>
     */
    public AccountUpdates dissociateAppleTV() throws UpdateException {
        // These fields are single-valued, so clearing uses the two-argument addUpdate with
        // NULL_STRING, with no key.
        addUpdate(SubscriberSchema.appltv_id, NULL_STRING);
        addUpdate(SubscriberSchema.appltv_connect_status, NULL_STRING);
        return this;
    }
    /**
     * <b>Add:</b> &nbsp; <code>xuid</code>
     */
    public AccountUpdates associateXUID(String xuid) throws UpdateException {
        if (Strings.isNullOrEmpty(xuid)) throw new UpdateException("XUID can not be null!");
        
        // The XUID is both key and value, so several XUIDs can be associated and each one removed
        // on its own.
        addUpdate(SubscriberSchema.xuid, xuid, xuid);
        return this;
    }
    /**
     * <b>Remove:</b> &nbsp; <code>xuid</code>
     */
    public AccountUpdates dissociateXUID(String xuid) throws UpdateException {
        if (Strings.isNullOrEmpty(xuid)) throw new UpdateException("XUID can not be null!");
        
        // Removes only the entry keyed by this XUID. The argument checks match associateXUID.
        addUpdate(SubscriberSchema.xuid, xuid, NULL_STRING);
        return this;
    }
    /**
     * <b>Remove:</b> &nbsp; ALL <code>xuid</code>s
     */
    public AccountUpdates removeAllXUIDs() throws UpdateException {
        // Clears every XUID entry, using the same NULL_STRING key-and-value form as
        // removeAllTesterTypes.
        addUpdate(SubscriberSchema.xuid, NULL_STRING, NULL_STRING);
        return this;
    }
    /**
     * <b>Add:</b> &nbsp; <code>samsung_id</code>
     */
    public AccountUpdates associateSamsungID(String samsungID) throws UpdateException {
        if (Strings.isNullOrEmpty(samsungID)) throw new UpdateException("samsungID can not be null!");
        
        // Same add pattern as XUIDs: the Samsung id is both key and value, and null or empty ids
        // are rejected.
        addUpdate(SubscriberSchema.samsung_id, samsungID, samsungID);
        return this;
    }
    /**
     * <b>Remove:</b> &nbsp; <code>samsung_id</code>
     */
    public AccountUpdates dissociateSamsungID(String samsungID) throws UpdateException {
        if (Strings.isNullOrEmpty(samsungID)) throw new UpdateException("samsungID can not be null!");
        
        // Removes only the entry keyed by this Samsung id, leaving any others associated.
        addUpdate(SubscriberSchema.samsung_id, samsungID, NULL_STRING);
        return this;
    }
    /**
     * <b>Remove:</b> &nbsp; ALL <code>samsung_id</code>s
     */
    public AccountUpdates removeAllSamsungIDs() throws UpdateException {
        // Clears every Samsung id entry at once with NULL_STRING as both key and value.
        addUpdate(SubscriberSchema.samsung_id, NULL_STRING, NULL_STRING);
        return this;
    }
}

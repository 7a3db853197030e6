/*
 * Builds a batch of column changes for one customer or account row by chaining setter calls. Each
 * setter passes a typed value to an inherited addUpdate overload, which checks the column's rules
 * and appends a FieldUpdate to the shared UpdatesContainer. The constructors fix the operation and
 * row type first: an INSERT queues the customer and owner IDs at once, and a DELETE of the account
 * row is refused before any setter runs. Enum values are stored by constant name. Most setters
 * pass null through so a column can be cleared, while a few reject null or empty input with
 * UpdateException.
 */
package com.netflix.custeng.subscriber.model.mutations;

import com.google.common.base.Strings;
import com.netflix.custeng.subscriber.model.CCColour;
import com.netflix.custeng.subscriber.model.CCEdgeAttributes;
import com.netflix.custeng.subscriber.model.CCFontStyle;
import com.netflix.custeng.subscriber.model.CCOpacity;
import com.netflix.custeng.subscriber.model.CCSize;
import com.netflix.custeng.subscriber.model.ExperienceType;
import com.netflix.custeng.subscriber.model.ProfileType;
import com.netflix.custeng.subscriber.model.SocialConnectionStatus;
import com.netflix.custeng.subscriber.model.SubscriberSchema;
import com.netflix.membership.MaturityLevel;
import com.netflix.membership.util.MaturityLevelMapper;

import java.net.URL;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class CustomerUpdates extends Updates {

    /**
     * Every other constructor delegates here, so the INSERT and DELETE handling applies however
     * the object is built. The super call must come first because it creates the container that
     * initIDs writes into.
     */
    private CustomerUpdates(
        final UpdateOperation updateOperation, final UpdateRowType updateType,
        final long customerId, final long acctOwnerId)
    {
        super(updateOperation, updateType, customerId, acctOwnerId);

        // A new row needs its key columns, so an INSERT starts with cid and acct_owner_id already
        // queued; UPDATE and DELETE batches leave them out.
        if (updateOperation == UpdateOperation.INSERT) {
            initIDs(customerId, acctOwnerId);
        }

        // The check runs in the constructor, so an account deletion fails before the caller can
        // add any other changes.
        if (updateOperation == UpdateOperation.DELETE) {
            deleteProfile(updateType, customerId, acctOwnerId);
        }
    }

    /**
     * Wraps the checked UpdateException in an IllegalArgumentException so the constructors need no
     * throws clause; the long IDs box to Long and take that addUpdate overload.
     */
    private void initIDs(final long customerId, final long acctOwnerId) {
        try {
            addUpdate(SubscriberSchema.cid, customerId);
            addUpdate(SubscriberSchema.acct_owner_id, acctOwnerId);
        } catch (final UpdateException ex) {
            ex.printStackTrace();
            throw new IllegalArgumentException("Failed while seeting customer id to " + customerId + " and account owner id to " + acctOwnerId, ex);
        }

    }

    // Only non-owner profiles may be deleted; the account row itself may not.
    private void deleteProfile(
        final UpdateRowType updateType, final long customerId,
        final long acctOwnerId)
    {
        // Returns quietly for a CUSTOMER row whose ID differs from the owner's, e.g. customer 5
        // under owner 7. Customer 7 under owner 7, or any ACCOUNT row, reaches the throw.
        if (!(updateType == UpdateRowType.ACCOUNT || customerId == acctOwnerId)) {
            return;
        }

        throw new IllegalArgumentException(
            "Account cannot be deleted. Account owner ID: " + acctOwnerId);
    }

    /**
     * Always targets a profile row; the caller chooses the operation.
     */
    public CustomerUpdates(
        final UpdateOperation updateOperation, final long customerId,
        final long acctOwnerId)
    {
        this(updateOperation, UpdateRowType.CUSTOMER, customerId, acctOwnerId);
    }

    /**
     * Shorthand for an UPDATE of a profile row.
     */
    public CustomerUpdates(final long customerId, final long acctOwnerId) {
        this(UpdateOperation.UPDATE, UpdateRowType.CUSTOMER, customerId, acctOwnerId);
    }

    /**
     * Account-row form with the owner ID as row key, so passing DELETE here always throws.
     */
    protected CustomerUpdates(
        final UpdateOperation updateOperation, final long acctOwnerId)
    {
        this(updateOperation, UpdateRowType.ACCOUNT, acctOwnerId, acctOwnerId);
    }

    /**
     * Each setter returns this so calls chain. Any UpdateException from the inherited checks (a
     * null into a not-null column, or an insert-only column outside INSERT) stops the chain at
     * that call.
     */
    public CustomerUpdates updateCreatorProperty(final String creator) throws UpdateException {
        addUpdate(SubscriberSchema.creator_identity, creator);
        return this;
    }

    public CustomerUpdates updateProfileName(final String profileName) throws UpdateException {
        addUpdate(SubscriberSchema.profile_name, profileName);
        return this;
    }

    public CustomerUpdates updateFirstName(final String fname) throws UpdateException {
        addUpdate(SubscriberSchema.first_name, fname);
        return this;
    }

    public CustomerUpdates updateLastName(final String lname) throws UpdateException {
        addUpdate(SubscriberSchema.last_name, lname);
        return this;
    }

    public CustomerUpdates updateCommunityNickname(final String commNickname) throws UpdateException {
        addUpdate(SubscriberSchema.comm_nickname, commNickname);
        return this;
    }

    public CustomerUpdates updatePrimaryLanguage(final String lang) throws UpdateException {
        addUpdate(SubscriberSchema.primary_lang, lang);
        return this;
    }

    /**
     * The enum's constant name, such as "F", is written; a null gender queues a null, which clears
     * the column unless the column is flagged not-null.
     */
    public CustomerUpdates updateGender(final Gender gender) throws UpdateException {
        addUpdate(SubscriberSchema.gender, nullSafeEnumName(gender));
        return this;
    }

    public CustomerUpdates updateBirthYear(final Integer yob) throws UpdateException {
        addUpdate(SubscriberSchema.birth_year, yob);
        return this;
    }

    @Deprecated
    public CustomerUpdates updateMaturityLevel(final Integer level) throws UpdateException {
        addUpdate(SubscriberSchema.maturity_level, level);
        return this;
    }

    public CustomerUpdates updateMaturityLevelEnum(final MaturityLevel maturityLevel) throws UpdateException {
        // MaturityLevelMapper turns the enum into the stored maturity value; a null level skips
        // the mapper and queues a null.
        addUpdate(SubscriberSchema.maturity_level, maturityLevel != null ? MaturityLevelMapper.getMaturityValue(maturityLevel) : null);
        return this;
    }

    public CustomerUpdates updateEncryptedLogin(final String encryptedLogin, final String loginFP) throws UpdateException {
        // Both inputs are checked before either column is queued, and an empty string fails the
        // same way as null.
        if (Strings.isNullOrEmpty(encryptedLogin)) {
            throw new UpdateException("encrypted login may not be null");
        }

        if (Strings.isNullOrEmpty(loginFP)) {
            throw new UpdateException("login fingerprint may not be null");
        }

        addUpdate(SubscriberSchema.login_cloud, encryptedLogin);
        addUpdate(SubscriberSchema.email_fp_cloud, loginFP);
        return this;
    }


    public CustomerUpdates updateEncryptedEmail(final String encryptedEmail, final String emailFP, final String emailDomain) throws UpdateException {
        // All three inputs are validated, empty as well as null, before any column is queued.
        if (Strings.isNullOrEmpty(encryptedEmail)) {
            throw new UpdateException("encrypted email may not be null");
        }

        if (Strings.isNullOrEmpty(emailFP)) {
            throw new UpdateException("email fingerprint may not be null");
        }

        if (Strings.isNullOrEmpty(emailDomain)) {
            throw new UpdateException("email domain may not be null");
        }

        addUpdate(SubscriberSchema.email_cloud, encryptedEmail);
        addUpdate(SubscriberSchema.email_fp_cloud, emailFP);
        addUpdate(SubscriberSchema.email_domain, emailDomain);
        return this;

    }

    public CustomerUpdates updateEncryptedPassword(final String encryptedPasswd, final String passwdFP) throws UpdateException {
        // Password and fingerprint are both checked, rejecting empty or null, before either is
        // queued.
        if (Strings.isNullOrEmpty(encryptedPasswd)) {
            throw new UpdateException("encrypted password may not be null");
        }

        if (Strings.isNullOrEmpty(passwdFP)) {
            throw new UpdateException("password fingerprint may not be null");
        }

        addUpdate(SubscriberSchema.passwd_cloud, encryptedPasswd);
        addUpdate(SubscriberSchema.passwd_fp_cloud, passwdFP);
        return this;
    }

    public CustomerUpdates updateEmailStatus(final CustomerEmailStatus status) throws UpdateException {
        // Stored by constant name; a null status clears the column.
        addUpdate(SubscriberSchema.email_status, status != null ? status.name() : null);
        return this;
    }


    public CustomerUpdates updateAPIToken(final String apiToken) throws UpdateException {
        addUpdate(SubscriberSchema.api_token, apiToken);
        return this;
    }

    @Deprecated
    public CustomerUpdates updateProfileToken(final String profileToken) throws UpdateException {
        addUpdate(SubscriberSchema.profile_token, profileToken);
        return this;
    }

    public CustomerUpdates updateGUID(final String guid) throws UpdateException {
        addUpdate(SubscriberSchema.guid, guid);
        return this;
    }

    public CustomerUpdates updateTrackingToken(final String trackingToken) throws UpdateException {
        addUpdate(SubscriberSchema.tracking_token, trackingToken);
        return this;
    }

    public CustomerUpdates updateSocialConnectionStatus(final SocialConnectionStatus connStatus) throws UpdateException {
        // Unlike the setters that use nullSafeEnumName, this one rejects null; clearing
        // fb_connection_status goes through dissociateFacebook.
        if (connStatus == null) {
            throw new UpdateException("Social connection status can not be null!");
        }

        // Writes the same column as updateFBConnectionStatus, so either status type ends up as a
        // name in fb_connection_status.
        addUpdate(SubscriberSchema.fb_connection_status, connStatus.name());
        return this;
    }

    public CustomerUpdates updateFacebookId(final String fbId) throws UpdateException {
        addUpdate(SubscriberSchema.fb_id, fbId);
        return this;
    }

    @Deprecated
    public CustomerUpdates updateFBAccessToken(final String accessToken) throws UpdateException {
        addUpdate(SubscriberSchema.fb_access_token, accessToken);
        // The connect time is stamped with the current clock only when a non-empty token is set;
        // clearing the token leaves fb_last_connect_ts untouched. The Date is formatted by the
        // base class.
        if (!Strings.isNullOrEmpty(accessToken)) {
            addUpdate(SubscriberSchema.fb_last_connect_ts, new Date());
        }
        return this;
    }

    public CustomerUpdates updateFBConnectionStatus(final FBConnectionStatus connectStatus) throws UpdateException {
        if (connectStatus == null) {
            throw new UpdateException("FB connection status can not be null!");
        }

        addUpdate(SubscriberSchema.fb_connection_status, connectStatus.name());
        return this;
    }

    @Deprecated
    public CustomerUpdates updateFBFirstName(final String fbFname) throws UpdateException {
        addUpdate(SubscriberSchema.fb_first_name, fbFname);
        return this;
    }

    @Deprecated
    public CustomerUpdates updateFBLastName(final String fbLname) throws UpdateException {
        addUpdate(SubscriberSchema.fb_last_name, fbLname);
        return this;
    }

    @Deprecated
    public CustomerUpdates updatePermissionVersion(final Integer value) throws UpdateException {
        addUpdate(SubscriberSchema.fb_permission_version, value);
        return this;
    }

    @Deprecated
    public CustomerUpdates updateFBImage(final FacebookImageType fbImgType, final URL imgURL) throws UpdateException {
        // The image type's tag becomes the list element name, so LARGE_IMAGE with a URL yields a
        // change whose full column name is fb_img.lg and whose value is the URL text.
        addUpdate(SubscriberSchema.fb_img, fbImgType != null ? fbImgType.getImageTag() : null, imgURL);
        return this;
    }


    /**
     * Queues a null for every Facebook column the setters above write, except fb_last_connect_ts.
     */
    public CustomerUpdates dissociateFacebook() throws UpdateException {

        // NULL_STRING and the casts below select a single addUpdate overload, since a bare null
        // would match several overloads and not compile.
        addUpdate(SubscriberSchema.fb_id, NULL_STRING);
        addUpdate(SubscriberSchema.fb_access_token, NULL_STRING);
        addUpdate(SubscriberSchema.fb_connection_status, NULL_STRING);
        addUpdate(SubscriberSchema.fb_first_name, NULL_STRING);
        addUpdate(SubscriberSchema.fb_last_name, NULL_STRING);
        addUpdate(SubscriberSchema.fb_permission_version, (Integer) null);
        // No list element name is given, so this targets the base fb_img column rather than one
        // tagged image.
        addUpdate(SubscriberSchema.fb_img, null, (URL) null);

        return this;
    }


    public CustomerUpdates updateProfileType(final ProfileType type) throws UpdateException {
        addUpdate(SubscriberSchema.profile_type, nullSafeEnumName(type));
        return this;
    }

    public CustomerUpdates updateAvatarImage(final String avatarImg) throws UpdateException {
        // Blank input, empty or whitespace only such as "  ", becomes null, so the column is
        // cleared rather than set to spaces.
        addUpdate(SubscriberSchema.avatar_img, StringUtils.isBlank(avatarImg) ? null : avatarImg);
        return this;
    }

    public CustomerUpdates updateExperienceType(final ExperienceType expType) throws UpdateException {
        addUpdate(SubscriberSchema.exp_type, nullSafeEnumName(expType));
        return this;
    }

    public CustomerUpdates updateProfileFirstUseFlag(final boolean isFirstUse) throws UpdateException {
        // The primitive boxes to Boolean, so this never queues a null; the stored text is "true"
        // or "false".
        addUpdate(SubscriberSchema.profile_first_use_flag, isFirstUse);
        return this;
    }

    /**
     * A boxed Boolean here, so null is allowed and clears the flag.
     */
    public CustomerUpdates updateHasQueueSortOrder(final Boolean hasQueueSortOrder) throws UpdateException {
        addUpdate(SubscriberSchema.has_queue_sort_order, hasQueueSortOrder);
        return this;
    }

    /**
     * The caption setters below all store constant names via nullSafeEnumName; null clears a
     * setting.
     */
    public CustomerUpdates updateCcCharColour(final CCColour ccCharColour) throws UpdateException {
        addUpdate(SubscriberSchema.cc_char_colour, nullSafeEnumName(ccCharColour));
        return this;
    }

    public CustomerUpdates updateCcCharOpacity(final CCOpacity ccCharOpacity) throws UpdateException {
        addUpdate(SubscriberSchema.cc_char_opacity, nullSafeEnumName(ccCharOpacity));
        return this;
    }

    public CustomerUpdates updateCcCharSize(final CCSize ccCharSize) throws UpdateException {
        addUpdate(SubscriberSchema.cc_char_size, nullSafeEnumName(ccCharSize));
        return this;
    }

    public CustomerUpdates updateCcCharStyle(final CCFontStyle ccCharStyle) throws UpdateException {
        addUpdate(SubscriberSchema.cc_char_style, nullSafeEnumName(ccCharStyle));
        return this;
    }

    public CustomerUpdates updateCcCharEdgeAttributes(final CCEdgeAttributes ccCharEdgeAttributes) throws UpdateException {
        addUpdate(SubscriberSchema.cc_char_edge_attrs, nullSafeEnumName(ccCharEdgeAttributes));
        return this;
    }

    public CustomerUpdates updateCcCharEdgeColour(final CCColour ccCharEdgeColour) throws UpdateException {
        addUpdate(SubscriberSchema.cc_char_edge_colour, nullSafeEnumName(ccCharEdgeColour));
        return this;
    }

    public CustomerUpdates updateCcBackgroundColour(final CCColour ccBackgroundColour) throws UpdateException {
        addUpdate(SubscriberSchema.cc_bg_colour, nullSafeEnumName(ccBackgroundColour));
        return this;
    }

    public CustomerUpdates updateCcBackgroundOpacity(final CCOpacity ccBackgroundOpacity) throws UpdateException {
        addUpdate(SubscriberSchema.cc_bg_opacity, nullSafeEnumName(ccBackgroundOpacity));
        return this;
    }

    public CustomerUpdates updateCcWindowColour(final CCColour ccWindowColour) throws UpdateException {
        addUpdate(SubscriberSchema.cc_window_colour, nullSafeEnumName(ccWindowColour));
        return this;
    }

    public CustomerUpdates updateCcWindowOpacity(final CCOpacity ccWindowOpacity) throws UpdateException {
        addUpdate(SubscriberSchema.cc_window_opacity, nullSafeEnumName(ccWindowOpacity));
        return this;
    }

    /**
     * Returns the enum's constant name, or null for null input, which is what lets the enum
     * setters clear their column.
     */
    protected String nullSafeEnumName(final Enum<?> type) {
        if (type != null) {
            return type.name();
        }

        return null;
    }
}

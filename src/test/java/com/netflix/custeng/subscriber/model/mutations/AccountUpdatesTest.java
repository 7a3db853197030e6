/*
 * Checks that the account and customer update builders turn setter calls into named column
 * changes, and that schema and account rules refuse bad changes with an UpdateException whose
 * message names the problem. Each test builds an updates object and applies chained setters. It
 * then reads the recorded changes back through columns as "column=value" strings in recorded
 * order, so the expected lists also pin that order. Rejections go through expectRejected, which
 * runs one Change against a builder and checks the message text.
 */
package com.netflix.custeng.subscriber.model.mutations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.netflix.custeng.subscriber.model.SubscriberSchema;
import com.netflix.membership.BillingPartner;
import com.netflix.membership.HoldType;
import com.netflix.membership.MaturityLevel;
import com.netflix.membership.MembershipStatus;
import com.netflix.membership.TesterType.TesterFlag;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The update builders: column-level changes checked against SubscriberSchema.
 */
public class AccountUpdatesTest {

    /**
     * Flattens the container's field updates into "fullName=value" strings, keeping their order,
     * so a whole change set can be compared with one string assertion; a null value prints as
     * "null".
     */
    private static List<String> columns(Updates u) {
        List<String> names = new ArrayList<String>();
        for (FieldUpdate f : u.getUpdates().getUpdates()) {
            names.add(f.getColumnFullName() + "=" + f.getFieldValue());
        }
        return names;
    }

    @Test
    public void insertBuildsTheColumnChangesOfANewAccount() throws Exception {
        // An INSERT for row key 5; the expected list shows cid and acct_owner_id both recorded as
        // 5 before any setter runs.
        AccountUpdates u = new AccountUpdates(UpdateOperation.INSERT, 5L);
        u.updateCountryOfRegistration("US")
            .updateMembershipStatus(MembershipStatus.CURRENT_MEMBER)
            .updateBillingPartnerHandleIndex(BillingPartner.ITUNES, "handle", "7")
            .addHold(HoldType.FRAUD)
            .updateTesterTypes(TesterFlag.employee, TesterFlag.RESTRICTED_STREAMING);
        // Called apart from the chain above; its change still lands last in the recorded list.
        u.updateMaturityLevelEnum(MaturityLevel.TEENS);

        UpdatesContainer c = u.getUpdates();
        // Must pass without throwing for this set of insert columns before the row type and key
        // are read.
        c.validate();
        assertEquals(UpdateRowType.ACCOUNT, c.getUpdateType());
        assertEquals(Long.valueOf(5), c.getRowKey());
        // Hold and tester flags are recorded as one column per key (hold.2,
        // tester_type_flag.<flag>), while the enum setters record stored codes rather than enum
        // names.
        assertEquals("[cid=5, acct_owner_id=5, country_of_reg=US, membership_status=1, billing_partner=1,"
                + " billing_partner_handle=handle, billing_partner_index=7, hold.2=2,"
                + " tester_type_flag.employee=employee, tester_type_flag.RESTRICTED_STREAMING=RESTRICTED_STREAMING,"
                + " maturity_level=96]", columns(u).toString());
    }

    @Test
    public void schemaChecksRejectNullsInsertOnlyColumnsAndRepeats() throws Exception {
        // One builder is reused across the three rejections, so the final check proves the refused
        // calls left nothing behind beside the accepted null last name.
        CustomerUpdates u = new CustomerUpdates(7L, 5L);
        expectRejected(u, "not null column profile_name", new Change() {
            public void apply(CustomerUpdates u) throws UpdateException { u.updateProfileName(null); }
        });
        expectRejected(u, "insert only column guid", new Change() {
            public void apply(CustomerUpdates u) throws UpdateException { u.updateGUID("G"); }
        });
        // Null is accepted for last_name, unlike profile_name; setting the same column a second
        // time is then refused as a repeat.
        u.updateLastName(null);
        expectRejected(u, "last_name", new Change() {
            public void apply(CustomerUpdates u) throws UpdateException { u.updateLastName("again"); }
        });
        assertEquals("[last_name=null]", columns(u).toString());
    }

    @Test
    public void accountRulesRejectBadPartnersAndTesterFlags() throws Exception {
        AccountUpdates u = new AccountUpdates(5L);
        // A rejection is not atomic: this iTunes case fails on the empty index only after partner
        // and handle were recorded, as the next assertion shows; an empty string counts as missing
        // here.
        expectRejected(u, "cannot be null for iTunes", new Change() {
            public void apply(CustomerUpdates u) throws UpdateException {
                ((AccountUpdates) u).updateBillingPartnerHandleIndex(BillingPartner.ITUNES, "h", "");
            }
        });
        // partner and handle are already recorded when the missing index is found
        assertEquals("[billing_partner=1, billing_partner_handle=h]", columns(u).toString());
        // RESTRICTED_STREAMING alone is refused, while the insert test accepted it together with
        // employee; fresh builders keep earlier partial changes out of these checks.
        expectRejected(new AccountUpdates(6L), "Invalid combination", new Change() {
            public void apply(CustomerUpdates u) throws UpdateException {
                ((AccountUpdates) u).updateTesterTypes(TesterFlag.RESTRICTED_STREAMING);
            }
        });
        expectRejected(new AccountUpdates(6L), "unknown is not supported", new Change() {
            public void apply(CustomerUpdates u) throws UpdateException {
                ((AccountUpdates) u).updateTesterTypes(TesterFlag.unknown);
            }
        });
        // For DIRECT a null index is accepted and no billing_partner_index change is recorded at
        // all, so getFieldUpdate returns null.
        AccountUpdates direct = new AccountUpdates(8L).updateBillingPartnerHandleIndex(BillingPartner.DIRECT, "h", null);
        assertNull(direct.getUpdates().getFieldUpdate(SubscriberSchema.billing_partner_index.name()));
    }

    /**
     * A DELETE with both ids 5 is refused by the constructor itself, before any setter runs.
     */
    @Test(expected = IllegalArgumentException.class)
    public void theAccountRowCannotBeDeleted() {
        new CustomerUpdates(UpdateOperation.DELETE, 5L, 5L);
    }

    /**
     * Lets each rejected call be passed as an anonymous class; it takes CustomerUpdates, so
     * account-only setters need a cast.
     */
    interface Change {
        void apply(CustomerUpdates u) throws UpdateException;
    }

    /**
     * Passes only when apply throws an UpdateException whose message contains the given text; if
     * apply returns, fail's AssertionError escapes the catch, and a different message is rethrown
     * as an AssertionError carrying the real one.
     */
    private static void expectRejected(CustomerUpdates u, String message, Change change) {
        try {
            change.apply(u);
            fail("expected UpdateException: " + message);
        } catch (UpdateException e) {
            if (!e.getMessage().contains(message)) {
                throw new AssertionError(e.getMessage());
            }
        }
    }
}

/*
 * Tests the subscriber account model and the flags it derives. The static helpers build customers
 * with optional stream limits and accounts that hold a mutable list of them.
 * calculateAndSetCustomerFlags sets each customer's watch flag and the account's service flag, and
 * the tests check its results. They also check counters and tracers, the dump of callers from
 * deprecated getters, a configuration switch that changes the membership status, hold restart
 * dates, and the ordering of dated holds and update logs. The platform started in startPlatform
 * provides the counters and tracers; stopPlatform shuts it down and registers a dummy logger.
 */
package com.netflix.custeng.subscriber.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.netflix.config.NetflixConfiguration;
import com.netflix.library.NFLibraryManager;
import com.netflix.logging.Counter;
import com.netflix.logging.DummyLogger;
import com.netflix.logging.LogManager;
import com.netflix.logging.Tracer;
import com.netflix.membership.HoldType;
import com.netflix.membership.MembershipStatus;
import com.netflix.platform.core.PlatformManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The subscriber account model: an account with its customers, their service limits, holds and
 * tester flags, the flags derived from them, and the counting and tracing of deprecated getters.
 */
public class AccountModelTest {

    @BeforeClass
    public static void startPlatform() throws Exception {
        // the platform starts the counters and tracers the model reports to
        Properties props = new Properties();
        props.setProperty("LOGGING.namespace", "test");
        // The platform starts with the logging namespace "test" set.
        NFLibraryManager.initLibrary(PlatformManager.class, props, true, false);
    }

    @AfterClass
    public static void stopPlatform() throws Exception {
        NFLibraryManager.shutdownLibrary(PlatformManager.class);
        // Leaves a dummy logger registered once the platform has been shut down.
        LogManager.registerLogger(new DummyLogger(new Properties()));
    }

    /**
     * A customer is the account owner only when id equals owner; when streams is null no
     * ServiceLimits are set at all.
     */
    static Customer customer(long id, long owner, Integer streams) {
        Customer c = new Customer();
        c.setCustomerID(id);
        c.setAccountOwnerID(owner);
        c.setIsAccountOwner(id == owner);
        c.setGUID("guid-" + id);
        c.setProfileName("profile " + id);
        if (streams != null) {
            ServiceLimits limits = new ServiceLimits();
            limits.setMaxConcurrentStreams(streams);
            c.setServiceLimits(limits);
        }
        return c;
    }

    static Account account(MembershipStatus status, Customer... customers) {
        Account a = new Account();
        a.setMembershipStatus(status.getValue());
        // Copied into an ArrayList, so the account holds a list it can change, unlike the
        // fixed-size list that Arrays.asList returns.
        a.setCustomers(new ArrayList<Customer>(Arrays.asList(customers)));
        return a;
    }

    @Test
    public void accountDerivesEachCustomersWatchFlagAndCountsItsCalls() {
        // The owner has 2 streams and a primary language; the other three customers differ from it
        // in one way each: a payment hold, tester flags, or no service limits.
        Customer owner = customer(10, 10, 2);
        I18N i18n = new I18N();
        i18n.setPrimaryLang("en");
        owner.setI18N(i18n);
        Customer held = customer(11, 10, 1);
        held.setHoldTypes(Arrays.asList(HoldType.PAYMENT.intValue()));
        Customer tester = customer(12, 10, 1);
        // Three names are given but only 2 tester flags are expected below, so the unknown
        // "noSuchFlag" is dropped.
        tester.setTesterTypeFlags(Arrays.asList("employee", "RESTRICTED_STREAMING", "noSuchFlag"));
        Customer noLimits = customer(13, 10, null);
        Account account = account(MembershipStatus.CURRENT_MEMBER, owner, held, tester, noLimits);
        Subscription sub = new Subscription();
        sub.setPeriodNumber(3);
        account.setSubscription(sub);

        // The counter name is the method name followed directly by the app id.
        String counter = "SUB_API_CALL_BY_APP:getMembershipStatus" + NetflixConfiguration.getAppId();
        // The counter is global and other tests may already have raised it, so the test compares
        // against this starting value.
        long before = count(counter);
        account.calculateAndSetCustomerFlags();

        assertTrue(owner.getCanWatchNow());
        assertFalse(held.getCanWatchNow());
        assertFalse(tester.getCanWatchNow());
        assertFalse(noLimits.getCanWatchNow());
        assertEquals(Boolean.TRUE, account.getHasService());
        assertEquals(MembershipStatus.CURRENT_MEMBER, account.getMembershipStatus());
        assertSame(held, account.getCustomerById(11L));
        assertEquals(EnumSet.of(HoldType.PAYMENT), held.getHoldTypesAsSet());
        assertEquals(2, tester.getTesterType().getTesterFlags().size());
        // one call from calculateAndSetCustomerFlags, one from the assert above
        assertEquals(before + 2, count(counter));
        assertTrue(Tracer.getValue("SUB_DEP:getHoldTypes" + NetflixConfiguration.getAppId(), null).getNumPoints() > 0);
    }

    private static long count(String name) {
        // A counter that has never been raised returns null, which is counted as 0.
        return Counter.getValue(name) == null ? 0 : Counter.getValue(name).getValue();
    }

    @Test
    public void deprecatedGetterDumpsItsCallerWhenTheFlagIsOn() {
        Customer c = customer(20, 20, 1);
        // Saves the real stderr so that finally can restore it.
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // The print stream flushes automatically, so the dump is in captured as soon as it is
        // written.
        System.setErr(new PrintStream(captured, true));
        try {
            c.getHoldTypes();
            // With the flag off, the deprecated getter writes nothing to stderr.
            assertEquals("", captured.toString());
            NetflixConfiguration.getConfigInstance().setProperty(Customer.SUBSCRIBER_DETECT_CALLERS, "true");
            c.getHoldTypes();
        } finally {
            // The flag is reset and stderr restored in finally, so a failure here does not affect
            // other tests.
            NetflixConfiguration.getConfigInstance().setProperty(Customer.SUBSCRIBER_DETECT_CALLERS, "false");
            System.setErr(err);
        }
        // The dump includes this test method's name, which shows it lists the caller's stack.
        assertTrue(captured.toString(), captured.toString().contains("deprecatedGetterDumpsItsCallerWhenTheFlagIsOn"));
    }

    @Test
    public void currentMemberWithoutStreamsBecomesNeverMemberOnlyWithTheFix() {
        // A current member whose only customer has 0 streams.
        Account off = account(MembershipStatus.CURRENT_MEMBER, customer(30, 30, 0));
        off.calculateAndSetCustomerFlags();
        assertEquals(MembershipStatus.CURRENT_MEMBER, off.getMembershipStatus());
        // Without the property the status stays as set, but the account still reports no service.
        assertEquals(Boolean.FALSE, off.getHasService());

        // With the property on, the same kind of account is moved to NEVER_MEMBER; finally turns
        // the property off again.
        NetflixConfiguration.getConfigInstance().setProperty("SUBSCRIBER_SPLIT_2_5_DATA_FIX_ENABLED", "true");
        try {
            Account on = account(MembershipStatus.CURRENT_MEMBER, customer(31, 31, 0));
            on.calculateAndSetCustomerFlags();
            assertEquals(MembershipStatus.NEVER_MEMBER, on.getMembershipStatus());
        } finally {
            NetflixConfiguration.getConfigInstance().setProperty("SUBSCRIBER_SPLIT_2_5_DATA_FIX_ENABLED", "false");
        }
    }

    @Test
    public void holdMembersAloneGetARestartDateAndNonHoldingHoldsDoNotBlock() {
        Account onHold = account(MembershipStatus.ACCOUNT_HOLD_MEMBER, customer(40, 40, 1));
        onHold.setAccountHoldRestartDate("2026-01-02T03:04:05+0000");
        // The +0000 offset fixes the instant, so the exact millisecond value does not depend on
        // the JVM time zone.
        assertEquals(1767323045000L, onHold.getAccountHoldRestartDate().getTime());
        onHold.calculateAndSetCustomerFlags();
        assertFalse(onHold.getCustomers().get(0).getCanWatchNow());

        Customer serviced = customer(41, 41, 1);
        serviced.setHoldTypes(Collections.singletonList(HoldType.CUSTOMER_SERVICE.intValue()));
        Account current = account(MembershipStatus.CURRENT_MEMBER, serviced);
        current.setAccountHoldRestartDate("2026-01-02T03:04:05+0000");
        // The date was set, but the getter returns null for an account that is not an account-hold
        // member.
        assertNull(current.getAccountHoldRestartDate());
        current.calculateAndSetCustomerFlags();
        // A CUSTOMER_SERVICE hold does not stop a current member from watching, unlike the PAYMENT
        // hold in the first test.
        assertTrue(serviced.getCanWatchNow());
    }

    @Test
    public void datedHoldsSortByDate() {
        DatedHold early = new DatedHold(HoldType.PAYMENT, new Date(1000L));
        DatedHold late = new DatedHold(HoldType.PAYMENT, new Date(2000L));
        List<DatedHold> holds = new ArrayList<DatedHold>(Arrays.asList(early, late));
        // Holds of the same type sort by their date: 1000 ms comes before 2000 ms.
        Collections.sort(holds);
        assertEquals(Arrays.asList(early, late), holds);
        // TreeSet finds the element with compareTo, so this also checks that ordering and
        // membership agree.
        assertTrue(new TreeSet<DatedHold>(holds).contains(late));
    }

    @Test
    public void updateLogsWithoutATimeSortFirst() {
        UpdateLogs logs = new UpdateLogs();
        logs.add("app", 2000L, "second");
        logs.add("app", 0L, "first");
        // The entry with time 0 was added second, yet it is first after the add calls.
        assertEquals("first", logs.getUpdates().get(0).getValue());
    }
}

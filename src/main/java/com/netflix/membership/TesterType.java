package com.netflix.membership;

import com.netflix.exception.CheckedNetflixException;

import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The tester flags of a customer (the multi-valued tester_type_flag column). A customer with any
 * known flag is a tester; RESTRICTED_STREAMING additionally stops instant watching and only makes
 * sense together with a kind of tester.
 */
public class TesterType {

    public enum TesterFlag {
        unknown,
        employee,
        partner,
        device,
        RESTRICTED_STREAMING
    }

    private final EnumSet<TesterFlag> flags = EnumSet.noneOf(TesterFlag.class);

    /**
     * A null array gives a TesterType with no flags.
     */
    public TesterType(TesterFlag... testerFlags) {
        if (testerFlags != null) {
            for (TesterFlag f : testerFlags) {
                if (f != null) {
                    flags.add(f);
                }
            }
        }
    }

    /**
     * The flag names, in declaration order.
     */
    public Set<String> getTesterFlags() {
        Set<String> names = new LinkedHashSet<String>();
        for (TesterFlag f : flags) {
            names.add(f.name());
        }
        return names;
    }

    public boolean isTester() {
        for (TesterFlag f : flags) {
            if (f != TesterFlag.unknown) {
                return true;
            }
        }
        return false;
    }

    public boolean isInstantWatchingRestricted() {
        return flags.contains(TesterFlag.RESTRICTED_STREAMING);
    }

    /**
     * A streaming restriction needs a kind of tester (employee, partner or device) beside it.
     */
    public void validate() throws CheckedNetflixException {
        if (flags.contains(TesterFlag.RESTRICTED_STREAMING)
                && !(flags.contains(TesterFlag.employee) || flags.contains(TesterFlag.partner)
                        || flags.contains(TesterFlag.device))) {
            throw new CheckedNetflixException("RESTRICTED_STREAMING needs a tester kind: " + flags);
        }
    }

    @Override
    public String toString() {
        return "TesterType" + flags;
    }
}

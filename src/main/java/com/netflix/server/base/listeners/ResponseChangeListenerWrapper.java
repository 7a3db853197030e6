/*
 * Decorates a response change listener by forwarding every call to the delegate, with added rules
 * in three places: getInterests turns a null set into an empty one, and onChange skips inactive
 * delegates and guards against nested calls through a flag kept per thread. The registry builds a
 * new wrapper on each register or unregister call, so equals and hashCode let a new wrapper match
 * one built earlier for a delegate that uses identity hashing.
 */
package com.netflix.server.base.listeners;

import com.netflix.config.FastProperty;
import com.netflix.lang.ThreadVariable;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.server.context.CurrentRequest;
import com.netflix.server.context.CurrentResponse;

import java.util.Collections;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A wrapper for all {@link ResponseChangeListener}
 *
 */
public class ResponseChangeListenerWrapper implements ResponseChangeListener {

    private static final ILog LOGGER = LogManager.getLogger(ResponseChangeListenerWrapper.class);

    private static final String FAIL_FAST_ON_REENTRANT_PROP_NAME = "netflix.server.base.response.change.re-entrant-fail-fast";

    /**
     * Defaults to true, so a nested call into a non-reentrant listener throws unless the property
     * is switched off.
     */
    private static final FastProperty.BooleanProperty CHANGE_LISTENERS_FAIL_FAST_ON_REENTRANT =
            new FastProperty.BooleanProperty(FAIL_FAST_ON_REENTRANT_PROP_NAME, true);

    /**
     * An instance field, so each wrapper has its own in-call flag per thread, starting at false.
     */
    private final ThreadVariable<Boolean> REENTRANT_CHECK_IS_IN_CALL = new ThreadVariable<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    private final ResponseChangeListener delegate;
    private final String delegateClassName;

    public ResponseChangeListenerWrapper(ResponseChangeListener delegate) {
        this.delegate = delegate;
        delegateClassName = delegate.getClass().getName();
    }

    @Override
    public boolean isReentrant() {
        return delegate.isReentrant();
    }

    @Override
    public boolean isActive() {
        return delegate.isActive();
    }

    @Override
    public Set<Interest> getInterests() {
        // Callers such as the registry's validation loop iterate this set, so a null from the
        // delegate becomes an empty set here.
        if (null == delegate.getInterests()) {
            return Collections.emptySet();
        }
        return delegate.getInterests();
    }

    @Override
    public boolean onChange(ChangeInfo changeInfo, ServletRequest request, ServletResponse response) {
        if (!isActive()) {
            LOGGER.info("Callback for change: " + changeInfo + ", listener: " + delegateClassName +
                        " is marked inactive. Not sending a callback.");
            // Returning true reports the change as handled, so an inactive listener never blocks
            // the response.
            return true; // Do not fail while inactive.
        }

        boolean isInCall = REENTRANT_CHECK_IS_IN_CALL.get();

        // When the fail-fast property is false, a nested call into a non-reentrant listener still
        // reaches the delegate; only the flag-setting branch is skipped.
        if (isInCall && !isReentrant()) {
            if (CHANGE_LISTENERS_FAIL_FAST_ON_REENTRANT.getValue()) {
                LOGGER.error("Re-entrant call detected for listener: " + delegateClassName +
                             " for change: " + changeInfo);
                throw new ReentrantCallException(delegateClassName,
                                                 changeInfo.getEntity(), changeInfo.getMutationType());
            }
        } else {
            REENTRANT_CHECK_IS_IN_CALL.set(true);
        }

        try {
            return delegate.onChange(changeInfo, CurrentRequest.get(), CurrentResponse.get());
        } finally {
            // Clears the flag even when the delegate throws, so the next call on this thread is
            // not mistaken for a nested one.
            REENTRANT_CHECK_IS_IN_CALL.set(false);
        }
    }

    @Override
    public void onRegister() {
        delegate.onRegister();
    }

    @Override
    public void onUnregister(Interest... unregisteredInterests) {
        delegate.onUnregister(unregisteredInterests);
    }

    ResponseChangeListener unwrap() {
        return delegate;
    }

    @SuppressWarnings( {"RedundantIfStatement"})
    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }

        ResponseChangeListenerWrapper that = (ResponseChangeListenerWrapper) o;

        if (delegate == null) {
            return that.delegate == null;
        }
        if (delegate.equals(that.delegate)) {
            return true;
        }

        // Delegates using identity hash codes are compared by their class and attributes.
        if (System.identityHashCode(delegate) != delegate.hashCode() || delegate.getClass() !=  that.delegate.getClass()) {
            // Only delegates whose hashCode equals their identity hash and that share a class get
            // past this point; others were already decided by delegate.equals.
            return false;
        }
        // Compared through getInterests, so a null set and an empty set count as equal.
        if (!getInterests().equals(that.getInterests())) {
            return false;
        }
        if ((delegate.isActive() != that.delegate.isActive()) || (delegate.isReentrant() != that.delegate.isReentrant())) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        if (delegate == null) { return 0; }
        // Delegates using identity hash codes are hashed by their class, matching equals.
        if (System.identityHashCode(delegate) == delegate.hashCode()) {
            // This keeps hashCode consistent with equals: two separate instances of one class
            // without their own hashCode get the same hash, because equals may call them equal on
            // interests and flags.
            return delegate.getClass().hashCode();
        }
        return delegate.hashCode();
    }
}

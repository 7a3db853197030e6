package com.netflix.server.base.listeners;

import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A listener to listen from a callback, of modifications made to the response from the origin.
 */
public interface ResponseChangeListener {

    /**
     * Whether this listener can be re-entrant or not.
     * <p/>
     * <em><b>Warning:</b>The listeners are assumed to be properly written and do not go into an infinite loop.
     * It is the responsibility of the listeners to break any possible cycles in their logic.
     * So it is strongly recommended to return false for this flag, unless you know what you are doing.</em>
     *
     * @return True if the listener is re-entrant, false otherwise.
     */
    boolean isReentrant();

    /**
     * A way to activate and deactivate a listener.
     *
     * @return Whether this listener is active or not.
     */
    boolean isActive();

    /**
     * Gets all interests of this listener.
     * All invocations of the method on a listener will return the same set. Hence, the listener
     * will typically cache these interests and return the same set.
     *
     * @return The set of interests for this listener.
     */
    Set<Interest> getInterests();

    /**
     * Callback for invoking the listener when the interests are fulfilled.
     *
     * @param changeInfo      Information about the mutation.
     * @param servletRequest  The current request.
     * @param servletResponse The current response.
     *
     * @return Whether the operation was successful or not.
     */
    boolean onChange(ChangeInfo changeInfo, ServletRequest servletRequest,
                     ServletResponse servletResponse);

    /**
     * Callback for a successful registration of this listener with the
     * {@link ResponseChangeListenerRegistry}.
     * <p/>
     * <em>Note: There is no guarantee for the thread in which, or when this method will be called after
     * a listener registration.</em>
     */
    void onRegister();

    /**
     * Callback for a successful unregistration of this listener with the
     * {@link ResponseChangeListenerRegistry}.
     * <p/>
     * <em>Note: There is no guarantee for the thread in which, or when this method will be called after
     * a listener unregistration.</em>
     *
     * @param unregisteredInterest The unregistered interests.
     */
    void onUnregister(Interest... unregisteredInterest);
}

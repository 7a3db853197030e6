package com.netflix.server.base.listeners;

import com.netflix.config.FastProperty;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.server.base.ResponseChangeVetoedException;
import com.netflix.server.context.CurrentRequest;
import com.netflix.server.context.CurrentResponse;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.Cookie;

/**
 * A class responsible for making a callback to any registered listeners. This class is thread safe.
 *
 */
public class CallbackSender {

    private static final ILog LOGGER = LogManager.getLogger(CallbackSender.class);

    /**
     * Defaults to true, so a veto throws ResponseChangeVetoedException instead of just returning
     * false.
     */
    public static final String FAIL_FAST_ON_VETO_PROP_NAME = "netflix.server.base.response.change.veto-fail-fast";

    /**
     * This property controls whether a vetoed change fails fast with a {@link ResponseChangeVetoedException} or not.
     */
    private static final FastProperty.BooleanProperty CHANGE_LISTENERS_FAIL_FAST_ON_VETO =
            new FastProperty.BooleanProperty(FAIL_FAST_ON_VETO_PROP_NAME, true);

    /**
     * Sends all the callbacks for this cookie change operation.
     *
     * @param cookie The new cookie or the modified cookie about to be added to the response.
     *
     * @return {@code true} if the change should be applied or {@code false} if the change should be vetoed.
     *
     * @throws ResponseChangeVetoedException If the change is vetoed.
     */
    public boolean sendCookieChangeCallback(Cookie cookie)
            throws ResponseChangeVetoedException, ReentrantCallException {
        // Any failure while notifying is logged and the change proceeds. Only veto and
        // reentrant-call exceptions reach the caller.
        try {
            return _sendCookieChangeCallback(cookie);
        } catch (Throwable e) {
            handleCallbackThrowable(e);
        }
        // Reached only after a throwable other than a veto or reentrant call was logged.
        return true; // If callbacks throws any exception, just ignore it.
    }

    private boolean _sendCookieChangeCallback(Cookie cookie) {

        Set<ResponseChangeListener> listeners = ResponseChangeListenerRegistry.getListeners(cookie);

        // With no listeners, return before building a ChangeInfo.
        if (listeners.isEmpty()) {
            return true;
        }

        // Passing the servlet Cookie makes the factory build an Add-only CookieChangeInfo, with no
        // old value.
        ChangeInfo changeInfo = ChangeInfoFactory.newChangeInfo(MutatedEntity.Cookie, MutationType.Add, cookie.getName(),
                                                                cookie, null, null);

        return sendChangeCallback(listeners, changeInfo);
    }

    public boolean sendResponseCodeChangeCallback(int responseCode)
            throws ResponseChangeVetoedException, ReentrantCallException {
        try {
            return _sendResponseCodeChangeCallback(responseCode);
        } catch (Throwable e) {
            handleCallbackThrowable(e);
        }
        return true;// If callbacks throws any exception, just ignore it.
    }

    private boolean _sendResponseCodeChangeCallback(int responseCode) {
        Set<ResponseChangeListener> listeners = ResponseChangeListenerRegistry.getListeners(responseCode);

        if (listeners.isEmpty()) {
            return true;
        }

        // A null name makes the entity name fall back to the entity's string form.
        ChangeInfo changeInfo = ChangeInfoFactory.newChangeInfo(MutatedEntity.ResponseCode, MutationType.Update,
                                                                null, responseCode, null, null);

        return sendChangeCallback(listeners, changeInfo);
    }


    /**
     * Sends all the callbacks for this header change operation.
     *
     * @param headerName The name of the header being changed.
     * @param existingValue The current list of values for this header before the current change is applied. This can
     *                      be {@code null} if there is no existing value.
     * @param proposedValue The value that will be the new value if the change is not vetoed.
     * @param overwrite {@code true} if the header values are being overwritten, i.e. the currently listed values need
     *                              to be erased.
     *
     * @return {@code true} if the change should be applied or {@code false} if the change should be vetoed.
     *
     * @throws ResponseChangeVetoedException If the change is vetoed.
     */
    public boolean sendHeaderChangeCallback(String headerName, List<String> existingValue, String proposedValue,
                                            boolean overwrite)
            throws ResponseChangeVetoedException, ReentrantCallException {
        try {
            return _sendHeaderChangeCallback(headerName, existingValue, proposedValue, overwrite);
        } catch (Throwable e) {
            handleCallbackThrowable(e);
        }
        return true; // If callbacks throws any exception, just ignore it.
    }

    /**
     *
     * @return {@code true} if the change should be applied or {@code false} if the change should be vetoed.
     */
    private boolean _sendHeaderChangeCallback(String headerName, List<String> existingValue, String proposedValue,
                                              boolean overwrite) {

        // Overwrite wins whenever requested. A plain add becomes Update only if values already
        // exist, so existing ["a"] gives Update and an existing empty list gives Add.
        MutationType type = overwrite ? MutationType.Overwrite : MutationType.Add;
        
        if (null != existingValue && !existingValue.isEmpty() && !overwrite) {
            type = MutationType.Update; // Add + value already present == update
        }

        List<ResponseChangeListener> vetoedListeners = null;

        // Set-Cookie headers (matched case-insensitively) go to cookie listeners first and then to
        // header listeners.
        if (headerName.equalsIgnoreCase("Set-Cookie")) {
            // If any listener filters on cookie name, or listens to every cookie change, the
            // listeners matching this cookie's name are told, with those above them in the index.
            if (ResponseChangeListenerRegistry.hasClosestMatchListener(MutatedEntity.Cookie, type, "name", null)) {
                // There are listeners interested in filtered cookies, so send the callback only to those, not any other listeners.
                HttpCookie parsedValue = HttpCookie.parse(proposedValue).get(0); // If Set-Cookie header is added, it must have at least one value specified.
                // HttpCookie.parse throws on a null or malformed value. The public wrapper logs
                // that and lets the change proceed.
                ChangeInfo changeInfo = ChangeInfoFactory.newChangeInfo(MutatedEntity.Cookie, type, null, parsedValue, proposedValue, existingValue);
                Set<ResponseChangeListener> listeners = ResponseChangeListenerRegistry.getListeners(MutatedEntity.Cookie, type, "name", parsedValue.getName());
                // A cookie veto returns or throws before any header listener is notified.
                if (!sendChangeCallback(listeners, changeInfo)) {
                    return false;
                }
            } else {
                Set<ResponseChangeListener> cookieListeners = ResponseChangeListenerRegistry.getListeners(MutatedEntity.Cookie, type, null, null);

                if (!cookieListeners.isEmpty()) {
                    ChangeInfo changeInfo = ChangeInfoFactory.newChangeInfo(MutatedEntity.Cookie, type, null, null,
                                                                            proposedValue, existingValue);
                    // Nothing is allowed past a veto, so this list is still null when the header
                    // pass starts.
                    vetoedListeners = sendCallback(cookieListeners, changeInfo, vetoedListeners);
                    if (! evaluateListenerResponse(changeInfo, vetoedListeners)) {
                        return false;
                    }
                }
            }
        }

        Set<ResponseChangeListener> listeners = ResponseChangeListenerRegistry.getListeners(headerName, type);

        if (listeners.isEmpty()) {
            return true;
        }

        // Built directly; for a header the factory would build the same PrimitiveChangeInfo.
        ChangeInfo changeInfo = new PrimitiveChangeInfo(MutatedEntity.Header, type, headerName,
                                                        proposedValue, existingValue);
        vetoedListeners = sendCallback(listeners, changeInfo, vetoedListeners);

        return evaluateListenerResponse(changeInfo, vetoedListeners);
    }

    /**
     * Veto and reentrant-call exceptions are rethrown. Everything else, including Errors, is only
     * logged.
     */
    private void handleCallbackThrowable(Throwable e) {
        if (e instanceof ResponseChangeVetoedException) {
            throw (ResponseChangeVetoedException) e;
        } else if (e instanceof ReentrantCallException) {
            throw (ReentrantCallException) e;
        }
        LOGGER.error("Error occurred while calling a response callback. Ignoring.", e);
    }

    /**
     *
     * @return {@code true} if the change should be applied or {@code false} if the change should be vetoed.
     */
    private boolean sendChangeCallback(Set<ResponseChangeListener> listeners, ChangeInfo changeInfo) {
        List<ResponseChangeListener> vetoedListeners = null;
        vetoedListeners = sendCallback(listeners, changeInfo, vetoedListeners);
        return evaluateListenerResponse(changeInfo, vetoedListeners);
    }

    private boolean evaluateListenerResponse(ChangeInfo changeInfo, List<ResponseChangeListener> vetoedListeners) {
        /*
         * We proceed to apply the change only if no listener vetoed this. Any vetoed change will be rejected.
         */
        boolean proceed = null == vetoedListeners || vetoedListeners.isEmpty();

        if (!proceed && CHANGE_LISTENERS_FAIL_FAST_ON_VETO.getValue()) {
            throw new ResponseChangeVetoedException(changeInfo.getEntity(), changeInfo.getMutationType(),
                                                    vetoedListeners);
        }

        return proceed;
    }

    /**
     * Notifies each listener of the change.
     *
     * @return The updated vetoedListeners list with all information about the vetoed changes.
     */
    private List<ResponseChangeListener> sendCallback(Set<ResponseChangeListener> listeners, ChangeInfo changeInfo,
                                                      List<ResponseChangeListener> vetoedListeners) {
        // Every listener is called even after one vetoes, so all vetoes are collected. The list is
        // created only on the first veto and stays null if none occur.
        for (ResponseChangeListener listener : listeners) {
            boolean acceptChange = listener.onChange(changeInfo, CurrentRequest.get(),
                                                     CurrentResponse.get());

            if (!acceptChange) {
                if (null == vetoedListeners) {
                    vetoedListeners = new ArrayList<ResponseChangeListener>();
                }
                vetoedListeners.add(listener);
            }
        }
        return vetoedListeners;
    }
}

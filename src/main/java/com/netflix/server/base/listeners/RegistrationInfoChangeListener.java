/*
 * Keeps the listener registry in step with a dynamic string-set property that lists listener class
 * names. The constructor subscribes this object as the property's callback, takes the current
 * value as its snapshot and registers every class named in it. Each later run() compares the new
 * value with the previous snapshot. Names that were added are loaded by reflection, instantiated
 * with their no-argument constructor and registered. Names that were dropped are unregistered by
 * name. Failures are logged and not retried.
 */
package com.netflix.server.base.listeners;

import com.google.common.collect.Sets;
import com.netflix.config.DynamicStringSetProperty;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

class RegistrationInfoChangeListener implements Runnable {

    private static final ILog LOGGER = LogManager.getLogger(RegistrationInfoChangeListener.class);
    /**
     * This is the snapshot from the previous callback. run() replaces the whole set rather than
     * changing it in place.
     */
    private Set<String> lastSeenListeners = new HashSet<String>();
    private final DynamicStringSetProperty monitoredProperty;

    RegistrationInfoChangeListener(String dynamicPropertyName) {
        monitoredProperty = new DynamicStringSetProperty(dynamicPropertyName, Collections.<String>emptySet());
        // After this call, the property invokes run() on each change of its value.
        monitoredProperty.addCallback(this);
        lastSeenListeners = monitoredProperty.get();
        runAtInit();
    }

    private void runAtInit() {
        // Diffing against an empty set registers every name in the initial value.
        doRequiredRegistrations(lastSeenListeners, Collections.<String>emptySet());
    }

    @Override
    public void run() {
        Set<String> newValues = monitoredProperty.get();

        final Set<String> lastSeen = lastSeenListeners;
        // The snapshot is taken before any registration is attempted, so a name that fails is not
        // retried on later changes unless it is removed and then added back.
        lastSeenListeners = new HashSet<String>(newValues);

        // The two differences never share a name. For example, last {A,B} and new {B,C} registers
        // C and then unregisters A.
        doRequiredRegistrations(newValues, lastSeen);
        doRequiredUnRegistrations(newValues, lastSeen);
    }

    private void doRequiredUnRegistrations(Set<String> newValues, Set<String> lastSeen) {
        Sets.SetView<String> listenersToUnregister = Sets.difference(lastSeen, newValues);

        for (String listenerToUnRegister : listenersToUnregister) {
            try {
                ResponseChangeListenerRegistry.unregisterByName(listenerToUnRegister);
            } catch (ListenerRegistrationException e) {
                // Unregistration failures are logged and otherwise skipped.
                LOGGER.error(String.format("Response change listener: %s could not be unregistered.",
                                           listenerToUnRegister), e);
            }
        }
    }

    private void doRequiredRegistrations(Set<String> newValues, Set<String> lastSeen) {
        Sets.SetView<String> listenersToRegister = Sets.difference(newValues, lastSeen);

        for (String listenerToRegister : listenersToRegister) {
            ResponseChangeListener listener = getListenerInstance(listenerToRegister);
            // A null result means the name was blank or could not be loaded; any load error has
            // already been logged.
            if (null != listener) {
                try {
                    ResponseChangeListenerRegistry.register(listener);
                } catch (ListenerRegistrationException e) {
                    // Registration failures are logged; no retry is done.
                    LOGGER.error(String.format("Response change listener: %s could not be registered.",
                                               listenerToRegister), e);
                }
            }
        }
    }

    private ResponseChangeListener getListenerInstance(String listenerClassName) {
        // Surrounding whitespace in a property entry is ignored. A blank entry yields null and is
        // skipped.
        listenerClassName = listenerClassName.trim();

        if (listenerClassName.isEmpty()) {
            return null;
        }

        String msg;
        try {
            Class<?> aClass = Class.forName(listenerClassName);
            if (!ResponseChangeListener.class.isAssignableFrom(aClass)) {
                msg = String.format("Response change listener class: %s is not a valid listener, it does not implement %s",
                                    listenerClassName, ResponseChangeListener.class.getName());
                LOGGER.error(msg);
            } else {
                // Class.newInstance calls the no-argument constructor. An abstract class or one
                // without such a constructor raises InstantiationException, and an inaccessible
                // constructor raises IllegalAccessException; both are logged below.
                return (ResponseChangeListener) aClass.newInstance();
            }
        } catch (ClassNotFoundException e) {
            msg = String.format("Response change listener class: %s not found.", listenerClassName);
            LOGGER.error(msg, e);
        } catch (InstantiationException e) {
            msg = String.format("Response change listener class: %s could not be instantiated.", listenerClassName);
            LOGGER.error(msg, e);
        } catch (IllegalAccessException e) {
            msg = String.format("Response change listener class: %s could not be instantiated.", listenerClassName);
            LOGGER.error(msg, e);
        }

        // Every failure path ends here, so callers only ever see either a usable instance or null.
        return null;
    }
}

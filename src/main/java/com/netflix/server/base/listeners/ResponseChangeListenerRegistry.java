package com.netflix.server.base.listeners;

import com.google.common.base.Preconditions;
import com.netflix.config.FastProperty;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;

/**
 * Registry to register listeners of the changes to the server response sent to the client.
 *
 */
public class ResponseChangeListenerRegistry {

    private static final ILog LOGGER = LogManager.getLogger(ResponseChangeListenerRegistry.class);

    /**
     * Property name watched for registration info of the global listeners.
     */
    public static final String GLOBAL_LISTENERS_PROP_NAME = "netflix.server.base.response.change.listeners.global";

    /**
     * Property name watched for registration info of all other listeners.
     */
    public static final String OTHER_LISTENERS_PROP_NAME = "netflix.server.base.response.change.listeners";

    /**
     * Set only by initialize(). Until that has run, registration, unregistration and lookup
     * methods throw NullPointerException, and getIndex() returns null.
     */
    private static InterestAttachmentIndex index;
    /**
     * Defaults to false. Registration and unregistration failures are then only logged, and the
     * call returns normally. When true, they are rethrown as ListenerRegistrationException.
     */
    static final FastProperty.BooleanProperty CHANGE_LISTENERS_REGISTRATION_ERRORS_FAIL_FAST = new FastProperty.BooleanProperty("netflix.server.base.response.change.listeners.failure.hard", false);

    private static RegistrationInfoChangeListener globalListener;
    private static RegistrationInfoChangeListener otherListener;
    /**
     * Keyed by listener class name. A second registered instance of the same class replaces the
     * first here, so unregisterByName reaches only the most recently registered one.
     */
    private static ConcurrentHashMap<String, ResponseChangeListener> nameVsListener;

    /**
     * Must run before any registration or lookup. Calling it again discards every registered
     * listener, because a new index and map replace the old ones.
     */
    public static void initialize() {
        index = new InterestAttachmentIndex();
        nameVsListener = new ConcurrentHashMap<String, ResponseChangeListener>();

        globalListener = new RegistrationInfoChangeListener(GLOBAL_LISTENERS_PROP_NAME);
        otherListener = new RegistrationInfoChangeListener(OTHER_LISTENERS_PROP_NAME);
    }

    /**
     * Registers a listener of {@link ResponseChangeListener}.
     *
     * @param listener Listener to register.
     *
     * @throws ListenerRegistrationException When {@link #CHANGE_LISTENERS_REGISTRATION_ERRORS_FAIL_FAST} is <code>true</code>
     *                                       and an exception is caught during registration.
     */
    public static void register(ResponseChangeListener listener) throws ListenerRegistrationException {
        try {
            // Every interest is validated before any state changes, so one invalid interest leaves
            // both the index and the name map untouched.
            for (Interest interest : listener.getInterests()) {
                validateInterest(interest);
            }

            ResponseChangeListenerWrapper wrappedListener = new ResponseChangeListenerWrapper(listener);

            index.addListener(wrappedListener);
            nameVsListener.put(listener.getClass().getName(), listener);

            // Runs after the listener is indexed and named. If this callback throws, the listener
            // stays registered and the failure is handled by the catch below.
            wrappedListener.onRegister();

        } catch (Exception e) {
            LOGGER.error("Error while registering response change listener: " + listener, e);
            if (CHANGE_LISTENERS_REGISTRATION_ERRORS_FAIL_FAST.get()) {
                throw new ListenerRegistrationException(listener.getClass().getName(),
                                                        ListenerRegistrationException.FailureStage.Registration, e);
            }
        }
    }

    /**
     * Unregisters the listener registered with the passed class name, if any.
     *
     * @param className Class name of the listener to unregister.
     *
     * @throws ListenerRegistrationException When {@link #CHANGE_LISTENERS_REGISTRATION_ERRORS_FAIL_FAST} is <code>true</code>
     *                                       and an exception is caught during unregistration.
     */
    public static void unregisterByName(String className) throws ListenerRegistrationException {
        ResponseChangeListener listener = nameVsListener.get(className);
        if (null != listener) {
            unregister(listener);
        }
    }

    /**
     * Unregisters a listener of {@link ResponseChangeListener}.
     *
     * @param listener Listener to unregister.
     *
     * @throws ListenerRegistrationException When {@link #CHANGE_LISTENERS_REGISTRATION_ERRORS_FAIL_FAST} is <code>true</code>
     *                                       and an exception is caught during unregistration.
     */
    public static void unregister(ResponseChangeListener listener) throws ListenerRegistrationException {
        try {
            for (Interest interest : listener.getInterests()) {
                validateInterest(interest);
            }

            // A freshly built wrapper is enough for removal, because wrapper equality and hash
            // code follow the delegate.
            ResponseChangeListenerWrapper wrappedListener = new ResponseChangeListenerWrapper(listener);

            index.removeListener(wrappedListener);
            nameVsListener.remove(listener.getClass().getName());

            wrappedListener.onUnregister();

        } catch (Exception e) {
            LOGGER.error("Error while unregistering response change listener: " + listener, e);
            if (CHANGE_LISTENERS_REGISTRATION_ERRORS_FAIL_FAST.get()) {
                throw new ListenerRegistrationException(listener.getClass().getName(),
                                                        ListenerRegistrationException.FailureStage.Unregistration, e);
            }
        }
    }

    /**
     * Unregisters a listener of {@link ResponseChangeListener} for the passed interests.
     *
     * @param listener Listener to unregister.
     * @param interests Interests to unregister.
     *
     * @throws ListenerRegistrationException When {@link #CHANGE_LISTENERS_REGISTRATION_ERRORS_FAIL_FAST} is <code>true</code>
     *                                       and an exception is caught during unregistration.
     */
    public static void unregisterForInterests(ResponseChangeListener listener, Interest... interests)
            throws ListenerRegistrationException {

        // Checked outside the try, so a null array escapes as NullPointerException whatever the
        // fail-fast setting. A call with no interests passes an empty array, not null.
        if (null == interests) {
            throw new NullPointerException("No interests passed to unregister.");
        }

        try {

            for (Interest interest : interests) {
                validateInterest(interest);
            }

            ResponseChangeListenerWrapper wrappedListener = new ResponseChangeListenerWrapper(listener);

            index.removeListenerForInterests(wrappedListener, interests);
            if (Arrays.asList(interests).containsAll(listener.getInterests())) {
                nameVsListener.remove(listener.getClass().getName());
            }

            wrappedListener.onUnregister(interests);

        } catch (Exception e) {
            LOGGER.error("Error while unregistering response change listener: " + listener, e);
            if (CHANGE_LISTENERS_REGISTRATION_ERRORS_FAIL_FAST.get()) {
                throw new ListenerRegistrationException(listener.getClass().getName(),
                                                        ListenerRegistrationException.FailureStage.Unregistration, e);
            }
        }
    }

    /**
     * Returns the <b>CLOSEST</b> matching listeners for the passed changed response entity and mutation.
     *
     * <h2>Matching Listeners.</h2>
     * A listener matches for a changed entity if any of the {@link Interest} for that listener matches the changed entity.
     *
     * @param entity Entity whose change interest is to be searched.
     * @param type Mutation type of the change.
     * @param propName Name of the property of the changed entity to match.
     * @param propValue Value of the property of the changed entity to match.
     *
     * @return The <b>CLOSEST</b> Set of matching listeners. The closest, is defined as per the rules of
     *          {@link InterestAttachmentIndex#getListeners(MutatedEntity, MutationType, String, String)}
     */
    public static Set<ResponseChangeListener> getListeners(MutatedEntity entity, MutationType type, String propName, String propValue) {
        return index.getListeners(entity, type, propName, propValue);
    }

    /**
     * Returns the <b>CLOSEST</b> matching listeners for the passed response code change.
     *
     * <h2>Matching Listeners.</h2>
     * A listener matches for a changed entity if any of the {@link Interest} for that listener matches the changed entity.
     *
     * @param responseCode The updated response code.
     *
     * @return The <b>CLOSEST</b> Set of matching listeners. The closest, is defined as per the rules of
     *          {@link InterestAttachmentIndex#getListeners(MutatedEntity, MutationType, String, String)}
     */
    public static Set<ResponseChangeListener> getListeners(int responseCode) {
        // A response code is matched as an Update of the property "value" in decimal form. For
        // example, 404 matches the value "404".
        return index.getListeners(MutatedEntity.ResponseCode, MutationType.Update, "value", String.valueOf(responseCode));
    }

    /**
     * Returns the <b>CLOSEST</b> matching listeners for the passed cookie.
     *
     * <h2>Matching Listeners.</h2>
     * A listener matches for a changed entity if any of the {@link Interest} for that listener matches the changed entity.
     *
     * @param cookie Cookie about which interest is to be searched.
     *
     * @return The <b>CLOSEST</b> Set of matching listeners. The closest, is defined as per the rules of
     *          {@link InterestAttachmentIndex#getListeners(MutatedEntity, MutationType, String, String)}
     */
    public static Set<ResponseChangeListener> getListeners(Cookie cookie) {
        Preconditions.checkNotNull(cookie);
        // Cookies are always looked up as an Add mutation, matched on the cookie name.
        return index.getListeners(MutatedEntity.Cookie, MutationType.Add, "name", cookie.getName());
    }

    /**
     * Returns the <b>CLOSEST</b> matching listeners for the passed header name and mutation type.
     *
     * <h2>Matching Listeners.</h2>
     * A listener matches for a changed entity if any of the {@link Interest} for that listener matches the changed entity.
     *
     * @param headerName Header name about which interest is to be searched.
     * @param type Mutation type for the header change.
     *
     * @return The <b>CLOSEST</b> Set of matching listeners. The closest, is defined as per the rules of
     *          {@link InterestAttachmentIndex#getListeners(MutatedEntity, MutationType, String, String)}
     */
    public static Set<ResponseChangeListener> getListeners(String headerName, MutationType type) {
        Preconditions.checkNotNull(headerName);
        // Headers are matched on the header name, while the mutation type comes from the caller.
        return index.getListeners(MutatedEntity.Header, type, "name", headerName);
    }

    /**
     * Returns true if there is at-least one {@link ResponseChangeListener} that is interested in any of the passed entities.
     *
     * @param entities Entities of interest.
     *
     * @return <code>True</code> if an interest is found for atleast one of the passed entities.
     */
    public static boolean hasAtleastOneListener(MutatedEntity... entities) {
        return index.hasAtleastOneListener(entities);
    }

    /**
     * Checks whether any listener is the <b>CLOSEST</b> match for the passed changed response entity and mutation.
     *
     * <h2>Matching Listeners.</h2>
     * A listener matches for a changed entity if any of the {@link Interest} for that listener matches the changed entity.
     *
     * @param entity Entity whose change interest is to be searched.
     * @param type Mutation type of the change.
     * @param propName Name of the property of the changed entity to match.
     * @param propValue Value of the property of the changed entity to match.
     *
     * @return <code>true</code> if and only if at least one listener will match for the passed entity change.
     *
     * @see InterestAttachmentIndex#getListeners(MutatedEntity, MutationType, String, String)
     */
    public static boolean hasClosestMatchListener(MutatedEntity entity, MutationType type, String propName, String propValue) {
        return index.hasClosestMatchListener(entity, type, propName, propValue);
    }

    static InterestAttachmentIndex getIndex() {
        return index;
    }

    /**
     * Rejects a null entity and mutation types the entity does not support, with
     * IllegalArgumentException. An empty set of mutation types skips the support check and is
     * accepted.
     */
    private static void validateInterest(Interest interest) {
        MutatedEntity mutatedEntity = interest.getMutatedEntity();
        if (null == mutatedEntity) {
            String msg = String.format("Interests for all entities (entity is null) is not supported.");
            throw new IllegalArgumentException(msg);
        }
        Set<MutationType> mutationTypes = interest.getMutationTypes();
        if (!mutationTypes.isEmpty() &&
            !mutatedEntity.isSupportedMutations(mutationTypes)) {
            String msg = String.format("Mutation types: %s are not supported by the entity: %s",
                                mutationTypes, mutatedEntity);
            throw new IllegalArgumentException(msg);
        }

        // Interests without a filter skip compilation. A filter that fails to compile rejects the
        // whole listener.
        if (interest.hasFilter()) {
            InterestFilter filter = interest.getFilter();
            CompiledFilter.compile(filter); // Just check if a failure is thrown.
        }
    }
}

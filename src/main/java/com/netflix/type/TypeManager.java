package com.netflix.type;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The central point for creating instances of objects that are indexed by unique IDs.
 *
 * @param <ID> the type of the object ID
 * @param <B> the base object type
 */
public final class TypeManager<ID, B extends IdObject<ID, B>> {
    /**
     * The global registry of type managers.
     */
    private static final ConcurrentHashMap<Class<? extends IdObject<?,?>>, TypeManager<?,?>> ALL_MANAGERS = new ConcurrentHashMap<Class<? extends IdObject<?, ?>>, TypeManager<?, ?>>();

    /**
     * The set of currently register callbacks.
     */
    private static final CopyOnWriteArraySet<RegistrationCallback> CALLBACKS = new CopyOnWriteArraySet<RegistrationCallback>();
    
    /**
     * A container class for a hint for finding sibling objects in a bulk-find request.
     */
    private static class BulkFindHint {
        private final Class<?> idType;
        private final Class<?> baseType;
        private final Class<?> desiredType;
        private final Iterable<?> ids;
        private final Object firstId;
        
        /**
         * Takes the first ID up front so currentBulkFindIds can recognise the first lookup of the
         * batch; a null or empty iterable leaves firstId null.
         */
        BulkFindHint(Class<?> idType, Class<?> baseType, Class<?> desiredType, Iterable<?> ids) {
            this.idType = idType;
            this.baseType = baseType;
            this.desiredType = desiredType;
            this.ids = ids;
            Object i = null;
            if(ids != null) {
                Iterator<?> iter = ids.iterator();
                if(iter.hasNext())
                    i = iter.next();
            }
            this.firstId = i;
        }
    }

    /**
     * A thread local describing an id list provided to a bulk object request.
     * This is very similar to a proper structured parameter, but since such
     * concepts are not currently present in the Java language,
     * we'll make do with what we have.
     */
    private static final ThreadLocal<BulkFindHint> BULK_FIND_HINT = new ThreadLocal<BulkFindHint>();

    /**
     * The ID class associated with the base object of this type manager.
     */
    private Class<ID> idType;
    
    /**
     * The base type of the objects managed by by this type manager.
     */
    private Class<B> baseType;
    
    /**
     * The manager does little real work. Most of the functionality
     * has been pushed into the managed {@code IdObjectManager} objects.
     */
    private final CopyOnWriteArraySet<RegisteredIdObjectManager<ID,B>> managers = new CopyOnWriteArraySet<RegisteredIdObjectManager<ID,B>>();

    /**
     * Read on every lookup by wrapManager; null means managers are called directly.
     */
    private static IdObjectManagerWrapper idObjectManagerWrapper;

    /**
     * Creates an instance of {@code TypeManager}.
     * This type manager is associated with a unique ID class and a unique
     * base type.
     * @param idType the ID type associated with the new type manager
     * @param baseType the baseype associated with new manager
     */
    private TypeManager(Class<ID> idType, Class<B> baseType) {
        this.idType = idType;
        this.baseType = baseType;
    }
    
    /**
     * Registers an {@code IdObjectManager} with the {@code TypeManager}.
     * This is the fundamental way for this class to become acquainted with
     * individual object types and their corresponding relationship.
     *
     * @param manager the manager to register
     * @param <ID> the ID type
     * @param <B> the base type
     */
    public static <ID, B extends IdObject<ID, B>> void register(IdObjectManager<ID, B> manager) {
        Class<ID> idType = manager.getIdType();
        Class<B> baseType = manager.getBaseType();
        
        // There is one TypeManager per base type, and the first registration fixes its ID type.
        TypeManager<ID, B> m = getInstance(baseType);
        if(m == null) {
            m = new TypeManager<ID, B>(idType, baseType);
            // putIfAbsent settles a race between registering threads: the loser drops its instance
            // and uses the winner's.
            TypeManager<?,?> prevManager = ALL_MANAGERS.putIfAbsent(baseType, m);
            if(prevManager != null) {
                // somebody has beat us to create the new manager
                m = getInstance(baseType);
                assert m != null;
            }
        }
        
        // Every manager for a base type must use the same ID type; on a mismatch the TypeManager
        // stays in the registry but this manager is not added.
        if(!idType.equals(m.idType))
            throw new IllegalArgumentException("IdObjectManager ID type mis-match: "+idType+" v "+m.idType);
        assert m.baseType == baseType;
        
        m.doRegister(manager);
    }
    
    /**
     * Unregisters and {@code IdObjectManager} from the {@code TypeManager}.
     * This makes it no longer exposed any entities created by the manager,
     * or the similar entities provided by other managers.
     *
     * @param manager the manager to unregister
     * @param <ID> the ID type
     * @param <B> the base type
     * @return {@code true} iff the manager was sucessfully removed
     */
    public static <ID, B extends IdObject<ID, B>> boolean unregister(IdObjectManager<ID, B> manager) {
        TypeManager<ID, B> m = getInstance(manager.getBaseType());
        
        // No TypeManager for this base type means nothing was ever registered for it.
        if(m == null)
            return false;

        return m.doUnregister(manager);
    }

    public static <ID, B extends IdObject<ID, B>, T extends B> T findObject(Class<B> baseType, ID id, Class<T> desiredType) {
        TypeManager<ID, B> manager = getInstance(baseType);
        if(manager != null)
            return manager.doFindObject(id, desiredType);
        
        // Without a registered manager, only a request for the base type itself, whose interface
        // adds no methods to IdObject, can be served, by a proxy that holds the ID.
        if(desiredType == baseType && isSimpleType(baseType))
            return desiredType.cast(makeTrivialInstance(baseType, id));
        
        throw new IllegalArgumentException("No manager registered to create instance of type "+desiredType.toString()+" for base type "+baseType.toString());
    }
    
    /**
     * Creates a new object with the given ID.
     * No type conversion or inheritance will be done.
     *
     * @param baseType the base type for the object
     * @param id the ID of the object
     * @param <ID> the ID type
     * @param <B> the base type
     * @return the new object (never {@code null})
     * @throws IllegalArgumentException if no manager could be found
     *     that would create an object of the requested type for
     *     the supplied ID.
     */
    public static <ID, B extends IdObject<ID, B>> B findObject(Class<B> baseType, ID id) {
        return findObject(baseType, id, baseType);
    }

    private static <ID, B extends IdObject<ID,B>> TypeManager<ID,B> getInstance(Class<B> baseType) {
        return (TypeManager<ID,B>) ALL_MANAGERS.get(baseType);
    }

    /**
     * Creates a list of objects based on their IDs.
     * No type conversion or inheritance will be done.
     *
     * <p>This call is semantically equivalent to multiple calls
     * to {@link #findObject(Class, Object, Class)}, except that it will in most
     * cases be much more efficient, because it does not need
     * to perform type identification separately for each ID.</p>
     *
     * @param baseType the base type for the created objects
     * @param ids the list of IDs to convert
     * @param desiredType the desired type of returned objects
     * @param skipMissing a flag for skipping objects missing objects
     * @param <ID> the ID type
     * @param <B> the base type
     * @param <T> the desired type
     * @return the new objects
     * @throws IllegalArgumentException if no manager could be found
     *     that would create an object of the requested type for
     *     an ID in the list.
     */
    public static <ID, B extends IdObject<ID,B>, T extends B> List<T> findObjects(Class<B> baseType, Iterable<? extends ID> ids, Class<T> desiredType, boolean skipMissing) {
        TypeManager<ID, B> manager = getInstance(baseType);
        if(manager != null)
            return manager.doFindObjects(ids, desiredType, skipMissing);

        // Same proxy fallback as findObject, one proxy per ID; skipMissing has no effect here.
        if(desiredType == baseType && isSimpleType(baseType)) {
            List<T> lst = new ArrayList<T>();
            for(ID id : ids)
                lst.add(desiredType.cast(makeTrivialInstance(baseType, id)));
            return lst;
        }

        throw new IllegalArgumentException("No manager registered to create instance of type "+desiredType.toString()+" for base type "+baseType.toString());
    }

    /**
     * Creates a list of objects based on their IDs.
     * No type conversion or inheritance will be done.
     *
     * <p>This call is semantically equivalent to multiple calls
     * to {@link #findObject(Class, Object)}, except that it will in most
     * cases be much more efficient, because it does not need
     * to perform type identification separately for each ID.</p>
     *
     * @param baseType the base type for the created objects
     * @param ids the list of IDs to convert
     * @param <ID> the ID type
     * @param <B> the base type
     * @return the new objects
     * @throws IllegalArgumentException if no manager could be found
     *     that would create an object of the requested type for
     *     an ID in the list.
     */
    public static <ID, B extends IdObject<ID,B>> List<B> findObjects(Class<B> baseType, Iterable<? extends ID> ids) {
        return findObjects(baseType, ids, baseType, false);
    }

    /**
     * Creates a list of objects based on their IDs.
     * Type inheritance or conversion will be performed as needed.
     *
     * <p>This call is semantically equivalent to multiple calls
     * to {@link #findObject(Class, Object, Class)}, except that it will in most
     * cases be much more efficient, because it does not need
     * to perform type identification separately for each ID.</p>
     *
     * @param baseType the base type for the created objects
     * @param ids the list of IDs to convert
     * @param desiredType the desired type of created objects
     * @param <ID> the ID type
     * @param <B> the base type
     * @param <T> the desired type
     * @return the new objects
     * @throws IllegalArgumentException if no manager could be found
     *     that would create an object of the requested type for
     *     an ID in the list.
     */
    public static <ID, B extends IdObject<ID,B>, T extends B> List<T> findObjects(Class<B> baseType, Iterable<? extends ID> ids, Class<T> desiredType) {
        return findObjects(baseType, ids, desiredType, false);
    }

    /**
     * Creates a list of objects based on the IDs of input objects.
     *
     * <p>This call is semantically equivalent to multiple calls
     * to {@link #findObject(Class, Object, Class)}, except that it will in most
     * cases be much more efficient, because it does not need
     * to perform type identification separately for each object.</p>
     *
     * @param baseType the base type for the created objects
     * @param objects the list of objects to convert
     * @param desiredType the desired type of created objects
     * @param skipMissing a flag for skipping missing objects
     * @param <ID> the ID type
     * @param <B> the base type
     * @param <T> the desired type
     * @return the new objects
     * @throws ClassCastException if no manager could be found
     *     that would create an object of the requested type for
     *     one of the input objects.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("LEST_LOST_EXCEPTION_STACK_TRACE")
    public static <ID, B extends IdObject<ID,B>, T extends B> List<T> convert(Class<B> baseType, Iterable<? extends B> objects, Class<T> desiredType, boolean skipMissing) {
        TypeManager<ID, B> manager = getInstance(baseType);
        if(manager != null) {
           try {
                // Lookup failures become ClassCastException, but a missing TypeManager below still
                // throws IllegalArgumentException.
                return manager.doConvert(objects, desiredType, skipMissing);
            } catch(IllegalArgumentException e1) {
                ClassCastException e2 = new ClassCastException("Cannot covert object to a "+desiredType.toString());
                e2.initCause(e1); throw e2;
            }
        }

        throw new IllegalArgumentException("No manager registered to create instance of type "+desiredType.toString()+" for base type "+baseType.toString());
    }

    /**
     * Creates a list of objects based on the IDs of input objects.
     *
     * <p>This call is semantically equivalent to multiple calls
     * to {@link #findObject(Class, Object, Class)}, except that it will in most
     * cases be much more efficient, because it does not need
     * to perform type identification separately for each object.</p>
     *
     * @param baseType the base type for the created objects
     * @param objects the list of objects to convert
     * @param desiredType the desired type of created objects
     * @param <ID> the ID type
     * @param <B> the base type
     * @param <T> the desired type
     * @return the new objects
     * @throws IllegalArgumentException if no manager could be found
     *     that would create an object of the requested type for
     *     one of the input objects.
     */
    public static <ID, B extends IdObject<ID,B>, T extends B> List<T> convert(Class<B> baseType, Iterable<? extends B> objects, Class<T> desiredType) {
        return convert(baseType, objects, desiredType, false);
    }

    /**
     * Returns the list of IDs associated with an active bulk find request.
     * This can be used by {@code IdObjectManager} objects to optimize queries
     * of related ID types.
     *
     * @param manager the managers that is used {@code doFindObject} of {@code doFindObjects}
     * @param desiredType the {@code desiredType} parameter of {@code doFindObject} of {@code doFindObjects}
     * @param id the ID of the entity being fined
     * @param <ID> the ID type
     * @param <B> the base type
     * @param <T> the desired type
     * @return the remaining IDs in the bulk find request (including {@code id}), and {@code null} if there is none.
     */
    public static <ID, B extends IdObject<ID,B>, T extends B> Iterable<? extends ID> currentBulkFindIds(IdObjectManager<ID, B> manager, Class<T> desiredType, ID id) {
        // The list is offered only inside doFindObjects on this thread, with identical ID, base
        // and desired types, and only to the lookup of the batch's first ID: for IDs [7, 8, 9]
        // only the call for 7 gets it. id must not be null.
        BulkFindHint hint = BULK_FIND_HINT.get();
        if(hint == null)
            return null;
        if(manager.getIdType() != hint.idType || manager.getBaseType() != hint.baseType || desiredType != hint.desiredType)
            return null;
        if(!id.equals(hint.firstId))
            return null;
        return (Iterable<? extends ID>) hint.ids;
    }
    
    private void doRegister(IdObjectManager<ID, B> manager) {
        RegisteredIdObjectManager<ID,B> regManager = new RegisteredIdObjectManager<ID,B>(manager);
        
        // Callbacks are told only after the manager is already visible to lookups.
        managers.add(regManager);
        for(RegistrationCallback callback : CALLBACKS)
            callback.managerRegistered(regManager);
    }
    
    private boolean doUnregister(IdObjectManager<ID, B> manager) {
        for(RegisteredIdObjectManager<ID, B> regManager : managers) {
            if(regManager.getManager().equals(manager)) {
                // Only the first manager equal to the argument is removed, and callbacks fire only
                // if this call removed it.
                if(managers.remove(regManager))
                    for(RegistrationCallback callback : CALLBACKS)
                        callback.managerUnregistered(regManager);
                return true;
            }
        }

        return false;
    }
    
    /**
     * Remembers which manager served the previous ID of a bulk call, so the next ID tries that
     * manager first.
     */
    private final class FindObjectHint {
        private RegisteredIdObjectManager<ID,B> regManager;
        
        RegisteredIdObjectManager<ID,B> getManager() {
            return regManager;
        }
        
        void setManager(RegisteredIdObjectManager<ID,B> m) {
            regManager = m;
        }
    }
    
    private <T extends B> T doFindObject(ID id, Class<T> desiredType) {
        return doFindObject(id, desiredType, null, false);
    }
    
    /**
     * Lookup order: the hinted manager; every manager without creating; the proxy fallback; a
     * base-type lookup that may replace id with the found object's ID; finally every manager with
     * creation allowed. Existing objects are preferred over new ones, and the first manager to
     * answer wins.
     */
    private <T extends B> T doFindObject(ID id, Class<T> desiredType, FindObjectHint hint, boolean skipMissing) {
        assert baseType.isAssignableFrom(desiredType);
        
        if(hint != null && hint.regManager != null) {
            T obj = safeFindObject(hint.regManager, id, desiredType, false);
            if(obj != null)
                return obj;
        }
        
        for(RegisteredIdObjectManager<ID, B> regManager : managers) {
            T obj = safeFindObject(regManager, id, desiredType, false);
            if(obj != null) {
                if(hint != null)
                    hint.regManager = regManager;
                return obj;
            }
        }

        // For a simple base type requested as itself, the creating pass below is never reached.
        if(desiredType == baseType && isSimpleType(baseType))
            return desiredType.cast(makeTrivialInstance(baseType, id));

        // we've been unable to find a specific instance for the ID type
        // attempt to find a base-type instance
        for(RegisteredIdObjectManager<ID, B> regManager : managers) {
            B obj = safeFindObject(regManager, id, baseType, false);
            if(obj != null) {
                // The base-type object's ID is used from here on, including in the error message.
                id = obj.getId();
                break;
            }
        }

        // try again, but allow creating a new instance this time
        for(RegisteredIdObjectManager<ID, B> regManager : managers) {
            T obj = safeFindObject(regManager, id, desiredType, true);
            if(obj != null) {
                if(hint != null)
                    hint.regManager = regManager;
                return obj;
            }
        }

        // Callers drop the null, so a skipped ID just shortens the result.
        if(skipMissing)
            return null;

        throw new IllegalArgumentException("Cannot create instance of type "+desiredType+" with id "+id);
    }

    private <T extends B> T safeFindObject(RegisteredIdObjectManager<ID, B> regManager, ID id, Class<T> desiredType, boolean createIfNeeded) {
        try {
            // An IllegalArgumentException means this manager cannot supply the object; it becomes
            // null so the next manager is tried. Other exceptions propagate.
            return wrapManager(regManager).findObject(id, desiredType, createIfNeeded);
        } catch(IllegalArgumentException e) {
            return null;
        }
    }

    private <T extends B> List<T> doFindObjects(Iterable<? extends ID> ids, Class<T> desiredType, boolean skipMissing) {
        // The previous hint is restored in finally, so a nested bulk find started by a manager
        // does not leave the outer hint replaced, even on exception.
        BulkFindHint oldBulkHint = BULK_FIND_HINT.get();
        try {
            BULK_FIND_HINT.set(new BulkFindHint(this.idType, this.baseType, desiredType, ids));

            List<T> lst = new ArrayList<T>();
            // Shared across all IDs, so a run of IDs served by the same manager skips the full
            // scan.
            FindObjectHint hint = new FindObjectHint();
            for(ID id : ids) {
                T obj = doFindObject(id, desiredType, hint, skipMissing);
                if(obj != null)
                    lst.add(obj);
            }
            return lst;
        } finally {
            BULK_FIND_HINT.set(oldBulkHint);
        }
    }
    
    private <T extends B> List<T> doConvert(Iterable<? extends B> objects, Class<T> desiredType, boolean skipMissing) {
        List<T> lst = new ArrayList<T>();
        FindObjectHint hint = new FindObjectHint();
        for(B obj : objects) {
            T convertedObj;
            // Null inputs are dropped, and objects already of desiredType pass through without a
            // lookup. No bulk hint is published here.
            if(obj == null)
                convertedObj = null;
            else if(desiredType.isInstance(obj))
                convertedObj = desiredType.cast(obj);
            else
                convertedObj = doFindObject(obj.getId(), desiredType, hint, skipMissing);
            if(convertedObj != null)
                lst.add(convertedObj);
        }
        return lst;
    }
    
    static void addRegistrationCallback(RegistrationCallback callback) {
        // Added before existing managers are replayed, so none registered concurrently is missed;
        // such a manager may be reported twice.
        CALLBACKS.add(callback);
        for(TypeManager<?,?> manager : ALL_MANAGERS.values())
            manager.notifyNewCallback(callback);
    }
    
    private void notifyNewCallback(RegistrationCallback callback) {
        for(RegisteredIdObjectManager regManager : managers)
            callback.managerRegistered(regManager);
    }
    
    static void removeRegistrationCallback(RegistrationCallback callback) {
        CALLBACKS.remove(callback);
    }
    
    static Collection<Class<? extends IdObject>> getKnownTypes() {
        // A copy: types registered later do not appear in it.
        return new ArrayList(ALL_MANAGERS.keySet());
    }
    
    interface RegistrationCallback {
        void managerRegistered(RegisteredIdObjectManager manager);
        void managerUnregistered(RegisteredIdObjectManager manager);
    }

    public interface IdObjectManagerWrapper {
        <ID, B extends IdObject<ID, B>> IdObjectManager<ID, B> wrap(IdObjectManager<ID, B> manager);
    }

    /**
     * Associates a custom wrapper for all IdObject managers.
     * The wrapper is applied on every object lookup and may
     * perform additional performance monitoring or exception handling.
     * @param wrapper the wrapper to use, or {@code null} for none
     */
    public static void setIdObjectManagerWrapper(IdObjectManagerWrapper wrapper) {
        idObjectManagerWrapper = wrapper;
    }

    private static <ID, B extends IdObject<ID, B>> IdObjectManager<ID, B> wrapManager(IdObjectManager<ID, B> regManager) {
        // The wrapper is applied per call, not cached, so replacing it takes effect on the next
        // lookup.
        if (idObjectManagerWrapper == null) {
            return regManager;
        }

        return idObjectManagerWrapper.wrap(regManager);
    }

    /**
     * Checks two objects for equality.
     * @param obj1 the first object (can be {@code null})
     * @param obj2 the second object (can be {@code null})
     * @return {@code true} if both objects are IdObjects and
     *     are equal as defined by {@link IdObject#getId}.
     */
    public static boolean equalObjects(IdObject<?,?> obj1, Object obj2) {
        if(obj1 == obj2)
            return true;
        if(obj1 == null || obj2 == null)
            return false;
        try {
            IdObject<?,?> otherObj = IdObject.class.cast(obj2);
            // Equal means same base type and equal IDs; an obj2 that is not an IdObject is unequal
            // rather than an error.
            return obj1.getBaseType().equals(otherObj.getBaseType()) && obj1.getId().equals(otherObj.getId());
        } catch(ClassCastException e) {
            return false;
        }
    }
    
    /**
     * Computes the hash code of an {@code IdObject}.
     * @param obj the object
     * @return the hash code of the object
     */
    public static int objectHashCode(IdObject<?,?> obj) {
        // Uses only the ID, which objects equal under equalObjects share; obj and its ID must not
        // be null.
        return obj.getId().hashCode();
    }
    
    /**
     * Re-interprets a base instance to coerce it to a derived type
     * (use {@link IdObject#asA} whenever possible).
     * @param <T> the derived type
     * @param <V> the input object type
     * @param <ID> the ID type
     * @param <B> the base type
     * @param obj the object to coerce
     * @param desiredType the class of the desired type
     * @return the translated object
     * @throws ClassCastException if unable to find and instance for {@code desiredType}.
     */
    @Deprecated
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("LEST_LOST_EXCEPTION_STACK_TRACE")
    public static <ID, B extends IdObject<ID,B>, V extends B, T extends B> T reinterpretObject(V obj, Class<T> desiredType) {
        // Null gives null, an object already of desiredType is returned unchanged, and a failed
        // lookup becomes ClassCastException.
        if(obj == null)
            return null;
        if(desiredType.isInstance(obj))
            return desiredType.cast(obj);

        try {
            Class<B> baseType = obj.getBaseType();
            ID id = obj.getId();
            
            return findObject(baseType, id, desiredType);
        } catch(IllegalArgumentException e1) {
            ClassCastException e2 = new ClassCastException("Cannot covert object to a "+desiredType.toString());
            e2.initCause(e1); throw e2;
        }
    }
    
    /**
     * Re-interprets a base instance to coerce it to a derived type
     * (use {@link IdObject#asA} whenever possible).
     * @param <T> the derived type
     * @param <ID> the ID type
     * @param <B> the base type
     * @param baseType a hint for the base type of the object
     * @param obj the object to coerce
     * @param desiredType the class of the desired type
     * @return the translated object
     * @throws ClassCastException if unable to find and instance for {@code desiredType}.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("LEST_LOST_EXCEPTION_STACK_TRACE")
    public static <ID, B extends IdObject<ID,B>, T extends B> T reinterpretObject(Class<B> baseType, B obj, Class<T> desiredType) {
        if(obj == null)
            return null;
        if(desiredType.isInstance(obj))
            return desiredType.cast(obj);

        // Declared outside the try so the message can include the ID.
        ID thisID = null;
        try {
            thisID = obj.getId();
            return findObject(baseType, thisID, desiredType);
        } catch(IllegalArgumentException e1) {
            ClassCastException e2 = new ClassCastException("Cannot convert object of type "+obj.getClass().toString()+" with id "+thisID+" to a "+desiredType.toString());
            e2.initCause(e1); throw e2;
        }
    }

    /**
     * Formats an {@code IdObject} as a string.
     * @param obj object to format
     * @return the formatted string
     */
    public static String objectToString(IdObject<?,?> obj) {
        if(obj == null)
            return "null";
        StringBuilder buf = new StringBuilder();
        // For a SimpleVideo with ID 42 this gives "{Video/SimpleVideo#42}".
        return buf.append("{").append(obj.getBaseType().getSimpleName()).append("/").append(obj.getClass().getSimpleName()).append("#").append(obj.getId().toString()).append("}").toString();
    }
    
    private static <ID, B extends IdObject<ID,B>> boolean isSimpleType(Class<B> baseType) {
        // Compares counts only: a base interface with exactly as many public methods as IdObject
        // is treated as adding nothing, so the proxy handler can answer every call.
        return baseType.getMethods().length == IdObject.class.getMethods().length;
    }
    
    private static <ID, B extends IdObject<ID,B>> B makeTrivialInstance(Class<B> baseType, ID id) {
        // The proxy implements only baseType and routes every call to a handler holding the ID.
        return baseType.cast(Proxy.newProxyInstance(baseType.getClassLoader(), new Class<?>[] { baseType }, new TrivialInstanceInvocationHandler<ID, B>(baseType, id)));
    }
    
    private static class TrivialInstanceInvocationHandler<ID, B extends IdObject<ID,B>> extends AbstractIdObject<ID,B> implements InvocationHandler {
        private Class<B> baseType;
        
        TrivialInstanceInvocationHandler(Class<B> baseType, ID id) {
            super(id);
            this.baseType = baseType;
        }
        
        @edu.umd.cs.findbugs.annotations.SuppressWarnings("LEST_LOST_EXCEPTION_STACK_TRACE")
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // asA for the base type returns the proxy itself rather than the handler.
            if("asA".equals(method.getName()) && args.length == 1 && baseType.equals(args[0]))
                return proxy;
            try {
                return method.invoke(this, args);
            } catch(InvocationTargetException e) {
                // Rethrowing the cause keeps the method's own exception instead of a reflection
                // wrapper.
                throw e.getCause();
            }
        }
        
        public Class<B> getBaseType() {
            return baseType;
        }
    }
    
    /**
     * Encodes an object into a string representation of its ID.
     * This is intended for serializing and transmitting objects.
     * @param obj object to encode
     * @return object encoding as a string
     */
    public static String encode(IdObject<?,?> obj) {
        if(obj == null)
            return "";
        
        Object id = obj.getId();
        // Only Integer, Long and String IDs encode: 42 becomes "42", a String ID is returned
        // unchanged, and a null object becomes an empty string.
        if(Integer.class.isInstance(id))
            return id.toString();
        if(Long.class.isInstance(id))
            return id.toString();
        if(String.class.isInstance(id))
            return String.class.cast(id);
        
        throw new IllegalArgumentException("Can't encode ID type "+id.getClass());
    }
    
    /**
     * Decodes an object from a string encoded ID.
     * This is intended for deserializing and transmitting objects.
     * @param s the enconded form of the object
     * @param baseType the base type to use for decoding (cannot be {@code null})
     * @return the decoded object (cannot be {@code null}
     */
    @SuppressWarnings("unchecked")
    public static <ID, B extends IdObject<ID,B>> B decode(String s, Class<B> baseType) {
        // Unlike findObject there is no proxy fallback: a registered manager is required, and a
        // missing object throws.
        TypeManager<ID, B> manager = getInstance(baseType);
        if(manager == null)
            throw new IllegalArgumentException("No manager registered for type "+baseType.toString());
        
        Class<ID> idType = manager.idType;
        // The string is parsed according to the manager's ID type, so "42" becomes Integer 42 or
        // Long 42; a non-numeric string makes valueOf throw NumberFormatException.
        if(idType == Integer.class)
            return manager.doFindObject(idType.cast(Integer.valueOf(s)), baseType);
        if(manager.idType == Long.class)
            return manager.doFindObject(idType.cast(Long.valueOf(s)), baseType);
        if(manager.idType == String.class)
            return manager.doFindObject(idType.cast(s), baseType);
        
        throw new IllegalArgumentException("Can't deencode ID type "+manager.idType);
    }

    static {
        // Kept after the static field initializers, which run first in textual order, since
        // register needs ALL_MANAGERS and CALLBACKS.
        register(NFCountry.getManager());
        register(VCountry.Value.getManager());
        register(VRole.Value.getManager());
    }
}

package com.netflix.lazyload;

import com.netflix.exception.LazyLoadException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class LazyLoadInvocationHandler. This class is used underneath to delegate
 * all methods to the underlying Loaded instance. We store references to
 * the mappings so we don't have to call reflection every time. We have
 * to do this since only the class and not the object instance has a
 * set of methods.
 *
 */

public class LazyLoadInvocationHandler implements InvocationHandler
{

    /**
     * Null until the first call other than toString; then set from loader.load() and reused for
     * every later call on this handler.
     */
    private volatile Object instance;

    private final Loader loader;
    /**
     * Shared by all handlers and keyed by loader class, so handlers whose loaders share a class
     * reuse one table mapping each proxy interface method to the loaded instance's matching
     * method.
     */
    private static final Map<Class, Map<Method, Method>> memoizedMethodPointers = new ConcurrentHashMap<Class, Map<Method, Method>>();

    /**
     * Constructor that takes the Loader object
     */
    public LazyLoadInvocationHandler(Loader loader)
    {
        this.loader = loader;
    }

    /*
     * Method invoke. (non-Javadoc)
     * 
     * @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object,
     * java.lang.reflect.Method, java.lang.Object[])
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        // Answered without loading, so printing the proxy never triggers loader.load().
        if ("toString".equals(method.getName()))
        {
            return toString();
        }

        Class loaderClass = loader.getClass();
        if (instance == null || !memoizedMethodPointers.containsKey(loaderClass))
        {
            synchronized (this)
            {
                // If load() throws, instance stays null and the next call tries to load again.
                if (instance == null)
                {
                    instance = loader.load();
                }
            }
            if(!memoizedMethodPointers.containsKey(loaderClass))
            {
                synchronized(method.getDeclaringClass())
                {
                    // Checked again after taking the lock, so a table already stored by another
                    // caller is kept.
                    if(!memoizedMethodPointers.containsKey(loaderClass))
                    {
                        memoizedMethodPointers.put(loaderClass, deriveMappings(proxy.getClass().getInterfaces()));
                    }
                }
            }
        }

        Method m = memoizedMethodPointers.get(loaderClass).get(method);
        if (m == null)
        {
            // equals and hashCode come from Object, not the interfaces, and answer for the proxy itself.
            if ("equals".equals(method.getName()))
            {
                return Boolean.valueOf(proxy == args[0]);
            }
            return Integer.valueOf(System.identityHashCode(proxy));
        }
        // Exceptions thrown by the target arrive wrapped in InvocationTargetException, as with any
        // reflective invoke.
        return m.invoke(instance, args);
    }

    /**
     * Method deriveMappings. Gets the set of implemented interfaces
     * for invocation target and traverses each method mapping it to the
     * Loaded instance.
     * 
     * @param interfaces
     *            Array of interfaces from the target class
     * @return Map<Method, Method>
     * @throws LazyLoadException
     *             if the method is not found on the target instance
     */
    private Map<Method, Method> deriveMappings(Class[] interfaces) throws LazyLoadException
    {
        // Matching uses the name and exact parameter types, so the instance's class must expose a
        // public method with the same signature. The first interface method without a match aborts
        // the whole table with LazyLoadException.
        Map<Method, Method> map = new HashMap<Method, Method>();
        for (Class impledInterface : interfaces)
        {
        	
            Method[] methods = impledInterface.getMethods();

            for (Method m : methods)
            {
                String methodName = m.getName();
                Class<?>[] methodParams = m.getParameterTypes();
                try
                {
                    Method targetMethod = instance.getClass().getMethod(methodName, methodParams);
                    map.put(m, targetMethod);

                }
                catch (NoSuchMethodException e)
                {
                    throw new LazyLoadException("Cannot locate method " + methodName + " on target class "
                            + instance.getClass().getName());
                }
            }
        }
        return map;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Gives "" before the first load, otherwise the loaded instance's own text.
        return instance != null ? instance.toString() : "";
    }

}

package com.netflix.module;

import com.netflix.module.annotation.CloseMethod;
import com.netflix.module.annotation.ConfigureMethod;
import com.netflix.module.annotation.Module;
import com.netflix.module.annotation.OpenMethod;
import com.netflix.module.annotation.StatusMethod;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Default {@link IModule} implementation that reads off all the various runtime information on
 * the class , {@link #theClass} , , annotations etc...
 *
 *
 */
class ModuleImpl implements IModule {

	/**
	 * String representing the magic empty String , "".
	 */
	private  final static String EMPTY_STRING = "";
	
	/**
	 * the vary class that is the base for this instance of IModule.
	 */
	private final Class<?> theClass;
	
	/**
	 * The Module instance of @Module found on {@link ModuleImpl#theClass}
	 */
	private final Module module;
	
	/**
	 * Convenience constructor to build a module.
	 * 
	 * @param theClass
	 * @param module
	 */
	public ModuleImpl(Class<?> theClass, Module module) {
		this.theClass = theClass;
		this.module = module;
	}
	
	/**
	 * getName as in the contract from the interface.
	 * 
	 * @return java.lang.String
	 */
	public String getName() {
		String ret = null;
	
		String moduleName = module.alias();
		
		// An empty alias falls back to the fully qualified class name. This name becomes the node
		// identity, so two classes sharing an alias collapse into one node.
		if (! EMPTY_STRING.equals(moduleName)) { 
			ret = moduleName;
		}
		else {
			ret = theClass.getName();
		}
		
		return ret;
	}
	
	/**
	 * getDependencies as in the contract from the interface.
	 *
	 *  @return java.lang.Class<?>[]
	 */
	public Class<?>[] getDependencies() throws ModuleException {
		Class<?>[] ret = null;
		// Root modules return null here. Callers treat null as having no dependencies.
		if ( ! ModuleHelper.isRoot(module.dependsOn())) {
			ret = ModuleHelper.assertAndGetModuleAnnotation(theClass).dependsOn();
		}
		return ret;
	}
	
	@Override
	public String toString() {
		return getName();
	}
	
	/**
	 * configure as in the contract defined by the interface.
	 */
	public void configure() throws ModuleException {
		invokeMethod(theClass, getMethodForAnnotation(ConfigureMethod.class));	
	}
	
	/**
	 * open as in the contract defined by the interface.
	 */
	public void open() throws ModuleException {
		invokeMethod(theClass, getMethodForAnnotation(OpenMethod.class));	
	}
	
	/**
	 * close as in the contract defined by the interface.
	 */
	public void close() throws ModuleException {
		invokeMethod(theClass, getMethodForAnnotation(CloseMethod.class));
	}
	
	/**
	 * status as in the contract defined by the interface.
	 */
	public Status status() throws ModuleException {
		Status ret = Status.UNKNOWN;
		Object methodRet = invokeMethod(theClass, getMethodForAnnotation(StatusMethod.class));
		if (methodRet != null) {
			// A non-null return of any other type is rejected rather than cast.
			if (! (methodRet instanceof Status)) {
				throw new ModuleException("status method must return "+Status.class.getName()+" and not "+methodRet.getClass().getName());
			}		
			ret = (Status)methodRet;
		}
		return ret;
	}
	
	/**
	 * A simple factory to build a IModule instance from a non-null , not assert-able {@link Module} annotation.
	 *
	 * @param theClass
	 * @return
	 * @throws ModuleException
	 */
	public static IModule createModule(Class<?> theClass) throws ModuleException {
		return new ModuleImpl(theClass, ModuleHelper.assertAndGetModuleAnnotation(theClass));
	}
	/**
	 * Convenience method to assist in invoking a {@link Method} who's reference is not null. 
	 * <p>
	 * A new instance of {@link #theClass} ,  via {@link Class#newInstance()} , , will be created if the method requires an instance to work
	 * upon else a static invocation will be issued.
	 * 
	 * @param theClass
	 * @param theMethod
	 * 
	 * @return
	 * @throws ModuleException
	 */
	private Object invokeMethod(Class<?> theClass, Method theMethod) throws ModuleException {
		Object ret = null;
		try {
			if (theMethod != null) {
				Object obj = null;
				// Non-static annotated methods run on a fresh instance created by newInstance on
				// every lifecycle call. The class therefore needs an accessible no-argument
				// constructor, and state shared between configure, open, close and status must be
				// static.
				if (! Modifier.isStatic(theMethod.getModifiers())) {
					obj = theClass.newInstance();
				}
				// Invoked with no arguments, so annotated methods must take none.
				ret = theMethod.invoke(obj, (Object[])null);
			}
		} catch (InvocationTargetException e) {
			throw new ModuleException(e);
		} catch (Exception e) {
			throw new ModuleException(e);
		}
		return ret;
	}
	
	/**
	 * Method used to retrieve a method on {@link #theClass} with a annotation found on it that is equal to <code>annotationClass</code>.
	 *  <p>
	 *  This method is really a once shot lookup or simply you should cache the results , , {@link Method}.
	 *  
	 *  
	 * @param annotationClass for which to look up on theClass's methods.
	 * 
	 * @return {@link Method} instance that has a method representing the desired annotation.
	 */
	private Method getMethodForAnnotation(Class<? extends Annotation> annotationClass) {
		Method ret = null;
		
		// getMethods sees only public methods, inherited ones included. The lookup repeats on
		// every call, and the first match in the array's order wins.
		Method[] allMethods = theClass.getMethods();
		
		if (allMethods != null) {
			for (Method method : allMethods) {
				Annotation isAnnotatedMethod = method.getAnnotation(annotationClass);
				if (isAnnotatedMethod != null) {	
					ret = method;
					break;
				}
			}
		}
		
		
		return ret;
	}
}

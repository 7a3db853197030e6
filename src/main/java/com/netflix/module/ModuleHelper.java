package com.netflix.module;

import com.netflix.module.annotation.Module;

/**
 * Simple helper methods to assist retrieving and checking for convenience a non-null {@link Module} annotation.
 *
 */
class ModuleHelper {
	/**
	 * Convenience method to check if the denlared ComponentChildren is considered "root". 
	 * <b>Note: </b>It is possible that there is no real requirement for this method since one could say that since it means no children that the module is by default
	 * a leaf in the dependency graph. It is used here and can fill an imporatnt role for look ahead discovery for certain types of classes
	 * periing into the annotation . Of course this assumes that Java annotations will be fill in it's less than optimal features over time.
	 * 
	 * @param theClasses
	 * @return
	 */
	public static boolean isRoot(Class<?>[] theClasses) {
		// Only an array of exactly {void.class} counts as root. An empty array is not root by this
		// test, and a null array throws NullPointerException.
		return theClasses.length == 1 && theClasses[0] == void.class;
	}
	/**
	 * Convenience method to get a non-null {@link Module} from <code><b>theClass</b></code> , if it exists else throw a {@link ModuleException}.
	 *
	 * @param theClass to look for {@link Module} annotation.
	 *  
	 * @return  {@link Module} instance.
	 * 
	 * @throws ModuleException
	 */
	public static Module assertAndGetModuleAnnotation(Class<?> theClass) throws ModuleException {
		// getAnnotation returns null when the annotation is absent. That case becomes a
		// ModuleException naming both classes.
		Module module = theClass.getAnnotation(Module.class);
		if (module == null) {
			throw new ModuleException(String.format("class '%s' must have a '%s' annotation", theClass.getName(), Module.class.getName()));
		}
		return module;
	}
}

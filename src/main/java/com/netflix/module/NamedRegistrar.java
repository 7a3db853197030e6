package com.netflix.module;

/**
 *  Provides the ability to retrieve a {@link Registrar} via a "name".  Names are "unique" by virtue of them being the keys in a {@link Map}.
 *  <p>
 *  This class can also provision a fully created {@link Registrar} which the callee can get an arbitrary referenced to for its own use.
 *
 *
 */
public class NamedRegistrar {
	/**
	 * Returns the singleton instance of this type.
	 * 
	 * @return {@link NamedRegistrar} 
	 */
	public static NamedRegistrar getNamedRegistrar() {
		return instance;
	}
	
	/**
	 * A convenience method to get a {@link Registrar} instance that has a name of "jarDependencies".  
	 * 
	 * @return {@link Registrar}
	 */
	public Registrar getRegistrar() {
		// Created in the static block, so this name is present from class initialization on.
		return getRegistrar("jarDependencies");
	}
	
	/**
	 * Return an existing {@link Registrar} else , null , if no {@link Registrar} exists for the name key , <b><code>name</code></b>.
	 * <p>
	 * @see {@link NamedRegistrar#createRegistrar(String)}
	 * 
	 * @param name
	 * 
	 * @return {@link Registrar}
	 */
	public Registrar getRegistrar(String name) {
		return theName2RegistrarMap.get(name);
	}
	
	/**
	 * Create and return a {@link Registrar} for a named key ,  <b><code>name</code></b> . The caller is responsible for handling the lifecycle of the returned {@link Registrar}.
	 * <p>
	 * @see {@link #getRegistrar(String)}
	 * @param name
	 * 
	 * @return {@link Registrar}
	 */
	public Registrar createRegistrar(String name) {
		// Get-or-create: repeated calls with the same name return the same instance.
		Registrar ret = theName2RegistrarMap.get(name);
		if (ret == null) {
			ret = new Registrar();
			theName2RegistrarMap.put(name, ret);
		}
		return ret;
	}
	
	/** singleton instance of this type
	 * 
	 */
	private static final NamedRegistrar instance = new NamedRegistrar();
	/**
	 * The staticly defined map that contains named keys to hold {@link Registrar}(s)
	 * 
	 */
	private final static Name2RegistrarMap theName2RegistrarMap = new Name2RegistrarMap();;
	
	static {  
		// Must stay below the map's declaration, because static initializers run in textual order.
		theName2RegistrarMap.put("jarDependencies", new Registrar());
	}
	
	/**
	 * Constructor
	 * 
	 */
	private NamedRegistrar() {
	
	}
}

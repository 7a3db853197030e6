package com.netflix.module;

import java.util.HashMap;
import java.util.Map;

/**
 * Backing data structure that maps a "named" <code>String</code> to a given {@link Registrar}
 *
 */
class Name2RegistrarMap {
	
	public Registrar get(String name) {
		return map.get(name);
	}
	
	public Registrar put(String name, Registrar registrar) {
		return map.put(name, registrar);
	}
	
	/**
	 * put replaces any earlier Registrar stored under the name and returns it. get returns null
	 * for unknown names.
	 */
	private final Map<String, Registrar> map = new HashMap<String, Registrar>();
}

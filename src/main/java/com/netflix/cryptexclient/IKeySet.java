package com.netflix.cryptexclient;

import com.netflix.cryptexclient.core.KeyType;

/**
 * <tt>IKeySet</tt> interface.
 * Base interface for KeySet enum implementation.
 * 
 * For implementation example, see KeySet enum.
 */

public interface IKeySet {

	public KeyType getLocalKeyType();
	
	public String getKeyName();
	
	/**
	 * Same signature as Enum.name(), so an enum such as KeySet satisfies this without its own
	 * method.
	 */
	public String name();
}

/*
 * Makes a wrap context that only passes its key set name, strategy and key manager to the parent,
 * adding no behaviour.
 */
package com.netflix.cryptexclient.keywrap.impl;

import com.netflix.cryptexclient.core.IKeyManager;
import com.netflix.cryptexclient.keywrap.padding.KeyWrapStrategy;

public class LocalKeyWrapContextImpl extends AbstractKeyWrapContextImpl {

	public LocalKeyWrapContextImpl(String keySetName, KeyWrapStrategy strategy, IKeyManager keyManager) {
		super(keySetName, strategy, keyManager);
	}

}

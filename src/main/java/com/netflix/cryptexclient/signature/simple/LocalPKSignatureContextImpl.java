/*
 * Context whose sign and signRaw both sign in this JVM through the base class, passing no hardware
 * user or password.
 */
package com.netflix.cryptexclient.signature.simple;

import com.netflix.cryptexclient.core.IKeyManager;
import com.netflix.cryptexclient.signature.PKSignatureAlg;

/**
 * Signs locally with the key provided by the key manager.
 * 
 */
public class LocalPKSignatureContextImpl extends AbstractPKSignatureContextImpl
{
	public LocalPKSignatureContextImpl(final String keySetName, final PKSignatureAlg alg, final IKeyManager keyManager) {
		super(keySetName, alg, keyManager);
	}

	@Override
	public byte[] sign(byte[] toSign) {
		// true requests the enveloped form.
		return this.sign(toSign, true,null,null);
	}
	
	
	@Override
	public byte[] signRaw(byte[] toSign) {
		return this.sign(toSign, false,null,null);
	}
	
	
}

/*
 * Resolves a numeric cipher spec id to its CipherSpec through one shared instance, backed by a
 * static map filled from every CipherSpec constant when the class loads.
 */
package com.netflix.cryptexclient.common.util;

import com.netflix.cryptexclient.CipherSpec;
import com.netflix.cryptexclient.common.envelope.ICipherSpecResolver;

import java.util.HashMap;
import java.util.Map;

/**
 * CipherSpecManager can be used to get a cipherspec description given the unique id of the cipherspec.
 *
 */
public class CipherSpecManager implements ICipherSpecResolver{
	private static final CipherSpecManager instance = new CipherSpecManager();
	private static Map<Integer, CipherSpec> cipherSpecMap = new HashMap<Integer, CipherSpec>();
	static{
		CipherSpec[] allCipherSpecs = CipherSpec.values();		
		for(CipherSpec cs : allCipherSpecs){
			cipherSpecMap.put(cs.getCipherSpecId(), cs);
		}
	}
	
	public static CipherSpecManager getInstance(){
		return instance;
	}		
	
	@Override
	public CipherSpec getCipherSpec(int cipherSpecId){
		// Returns null for an id that no constant has; if two constants shared an id, the later
		// one in values() order would win.
		return cipherSpecMap.get(cipherSpecId);
	}
	
}

/*
 * Holds named key stubs for one provider in a HashMap per thread, created lazily by the
 * ThreadLocal, so put, get and clear see only the calling thread's entries.
 */
package com.netflix.cryptexclient.core.extension;

import java.util.HashMap;
import java.util.Map;

/**
 * Stub key cache, kept per thread
 * 
 * @param <E> type of the cached key stubs
 */
public class ThirdPartyCryptoStubCache<E> {
	private final ThirdPartyProviderEnum provider;
	private final ThreadLocal<Map<String, E>> cache = new ThreadLocal<Map<String, E>>() {
		@Override
		protected Map<String, E> initialValue() {
			return new HashMap<String, E>();
		}
	};

	public ThirdPartyCryptoStubCache(ThirdPartyProviderEnum provider) {
		this.provider = provider;
	}

	/**
	 * Empties this thread's map but keeps it attached to the thread.
	 */
	public void clear() {
		cache.get().clear();
	}

	public void put(String name, E sk) {
		cache.get().put(name, sk);
	}

	public E get(String name) {
		return cache.get().get(name);
	}

	public ThirdPartyProviderEnum getProvider() {
		return provider;
	}
}

package com.netflix.hermes.subscriber;

import com.netflix.governator.guice.lazy.FineGrainedLazySingleton;

import javax.inject.Inject;

/**
 * to get the helper class to build fast data, fetch a "bean" of this class 
 * and final lightweight data helper objects can be built out of this instance 
 * 
 */
@FineGrainedLazySingleton
public class FastDataFactory
{
	final FastPropertySubscriptionManager fastPropSubMgr;
	
	@Inject
	public FastDataFactory(FastPropertySubscriptionManager fastPropSubMgr)
	{
		this.fastPropSubMgr = fastPropSubMgr;
	}
	
	/**
	 * creates a builder bound to the injected subscription manager
	 * 
	 * @param <T>
	 */
	public <T> FastData.Builder<T> newBuilder()
	{
		// Every builder shares the injected manager. A non-null manager makes build() subscribe
		// eagerly instead of waiting for injection.
		return new FastData.Builder<T>(this.fastPropSubMgr);
	}
}

/*
 * Immutable read flags for repository gets: whether to fetch content from the repository, and
 * whether to use a cached file. The default is true/false, or both are copied from a subscription
 * policy.
 */
package com.netflix.hermes.repository;

import com.netflix.hermes.subscriber.SubscriptionPolicy;

public final class GetOption {

	public static GetOption DEFAULT_GET_OPTION = new GetOption();
	
	private final boolean readDataFromRepo;
	private final boolean useCachedFile;

	public GetOption() {
		this.readDataFromRepo = true;
		this.useCachedFile = false;
	}

	public GetOption(SubscriptionPolicy subPolicy) {		
		this.readDataFromRepo = subPolicy.readDataFromRepo();
		this.useCachedFile = subPolicy.useCachedFile();
	}

	public boolean readDataFromRepo() {
		return readDataFromRepo;
	}

	public boolean useCachedFile() {
		return useCachedFile;
	}
}

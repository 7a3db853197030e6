/*
 * Hands out a Repository for a RepositoryType. The composite type is served by a
 * CompositeRepository provider, and every other type is delegated to a LeafRepositoryFactory. An
 * instance comes either from getInstance, which wires its own collaborators and is allowed only in
 * NFLIBRARY lifecycle mode, or from the injected constructor.
 */
package com.netflix.hermes.repository;

import com.google.common.base.Preconditions;
import com.google.inject.Provider;
import com.netflix.governator.guice.lazy.FineGrainedLazySingleton;
import com.netflix.hermes.data.DataEntryUtil;
import com.netflix.lifecycle.LifecycleMode;

import javax.inject.Inject;

@FineGrainedLazySingleton
public class RepositoryFactory {
	private final LeafRepositoryFactory leafFactory;
	private final Provider<CompositeRepository> compositeProvider;

	private RepositoryFactory() {
		leafFactory = LeafRepositoryFactory.getInstance();
		// This hand-built provider creates a new CompositeRepository on every get call, each with
		// its own new DirectoryStore and the static DataEntryUtil and LeafRepositoryFactory
		// instances.
		compositeProvider = new Provider<CompositeRepository>() {
			@Override
			public CompositeRepository get() {
				return new CompositeRepository(
						new DirectoryStore(), 
						DataEntryUtil.getInstance(),
						LeafRepositoryFactory.getInstance());
			}
		};		
	}
	
	//=================================
	// For standard usage
	//=================================
	private static class SingletonHolder {
		/**
		 * The holder class is initialized only when getInstance first reads INSTANCE, so the
		 * private constructor runs once and lazily, with class initialization guarding concurrent
		 * first calls.
		 */
		private static final RepositoryFactory INSTANCE = new RepositoryFactory(); 
	}

	public static RepositoryFactory getInstance() {
		Preconditions.checkState(LifecycleMode.get()
                == LifecycleMode.NFLIBRARY,
                "Do not call getInstance() when in Dependency Injection mode");
		return SingletonHolder.INSTANCE;
	}

	
	//=================================
	// Regular implementation
	//=================================
	@Inject
	public RepositoryFactory(Provider<CompositeRepository> compositeProvider, LeafRepositoryFactory leafFactory) {
		this.leafFactory = leafFactory;
		this.compositeProvider = compositeProvider;
	}
	
	/**
	 * A null repoType makes the switch throw NullPointerException; whether composite returns a new
	 * object depends on the provider, and the hand-built one always creates one.
	 */
	public Repository getRepository(RepositoryType repoType) {
		switch (repoType) { 
		case composite:
			return compositeProvider.get();
		default:
			return leafFactory.getRepository(repoType);
		}
	}
}

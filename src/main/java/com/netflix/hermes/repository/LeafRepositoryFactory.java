/*
 * Hands out a LeafRepository for a RepositoryType by calling one Guice Provider per concrete
 * repository kind. Under dependency injection the providers come from the injector. In library
 * mode the private constructor builds providers that create a new repository, with its own new
 * DirectoryStore, on every call, and getInstance returns one lazily built factory.
 */
package com.netflix.hermes.repository;

import com.google.common.base.Preconditions;
import com.google.inject.Provider;
import com.netflix.aws.S3.S3Manager;
import com.netflix.cassandra.NFAstyanaxManager;
import com.netflix.governator.guice.lazy.FineGrainedLazySingleton;
import com.netflix.hermes.data.DataEntryUtil;
import com.netflix.lifecycle.LifecycleMode;

import javax.inject.Inject;

@FineGrainedLazySingleton
public class LeafRepositoryFactory {

	private final Provider<DirectRepository> directProvider;
	private final Provider<CassandraRepository> cassProvider;
	private final Provider<LocalResourceRepository> localProvider;
	private final Provider<S3Repository> s3Provider;
	
	/**
	 * Constructor
	 */
	private LeafRepositoryFactory() {
		// Each get() builds a new DirectoryStore, so every repository returned in library mode
		// reads configuration and fetches the keyspace again.
		directProvider = new Provider<DirectRepository>() {
			@Override
			public DirectRepository get() {
				return new DirectRepository(new DirectoryStore(), DataEntryUtil.getInstance());
			}
		};
		
		cassProvider = new Provider<CassandraRepository>() {
			@Override
			public CassandraRepository get() {
				return new CassandraRepository(new DirectoryStore(), DataEntryUtil.getInstance(), NFAstyanaxManager.getInstance());
			}
		};
		
		localProvider = new Provider<LocalResourceRepository>() {
			@Override
			public LocalResourceRepository get() {
				return new LocalResourceRepository(new DirectoryStore(), DataEntryUtil.getInstance());
			}
		};
		
		s3Provider = new Provider<S3Repository>() {
			@Override
			public S3Repository get() {
				return new S3Repository(new DirectoryStore(), DataEntryUtil.getInstance(), S3Manager.getInstance());
			}
		};
	}
	
	// Holds the Singleton instance
	private static class SingletonHolder {
		/**
		 * Holder idiom: the class is initialized on first access to INSTANCE, which gives lazy,
		 * thread-safe creation without locking.
		 */
		private static final LeafRepositoryFactory INSTANCE = new LeafRepositoryFactory();
	}
	
	/**
	 * Return an instance of LeafRepositoryFactory
	 * @return LeafRepositoryFactory
	 */
	public static LeafRepositoryFactory getInstance() {
		
		// If we are in dependency injection mode, do not call getInstance()
		Preconditions.checkState(LifecycleMode.get() == LifecycleMode.NFLIBRARY, 
				"Do not call getInstance() when in Dependency Injection mode");
		return SingletonHolder.INSTANCE;
	}
	
	/**
	 * Injection constructor; the providers' binding scopes decide whether repeated getRepository
	 * calls share instances.
	 */
	@Inject
	public LeafRepositoryFactory(Provider<DirectRepository> directProvider,
			Provider<CassandraRepository> cassProvider, 
			Provider<LocalResourceRepository> localProvider,
			Provider<S3Repository> s3Provider) {
		this.directProvider = directProvider;
		this.cassProvider = cassProvider;
		this.localProvider = localProvider;
		this.s3Provider = s3Provider;
	}
	
	public LeafRepository getRepository(RepositoryType repoType) {
		
		// Returns whatever the matching provider yields; in library mode that is a new repository
		// on each call.
		switch(repoType) {
			
		case direct:
			return directProvider.get();
			
		case cass:
			return cassProvider.get();
			
		case local:
			return localProvider.get();
			
		case s3:
			return s3Provider.get();

		default:
			throw new IllegalArgumentException("unkown repo type: %s" + repoType.name());
			
		}
	}
}

/*
 * Creates and tracks one FastPropertySubscription per topic and rejects a second subscribe for a
 * topic already held. Both subscribe overloads lead to subscribeInternal, which checks and inserts
 * into subscriptionMap under the instance lock, and shutdown clears that map through
 * unsubscribeAll. Instances come either from dependency injection, with collaborators supplied, or
 * in NFLIBRARY mode from a lazily created singleton built on the global ThreadPoolManager and
 * RepositoryFactory.
 */
package com.netflix.hermes.subscriber;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.inject.Provider;
import com.netflix.governator.guice.lazy.FineGrainedLazySingleton;
import com.netflix.hermes.HermesLibrary;
import com.netflix.hermes.exception.DuplicateSubscriptionException;
import com.netflix.hermes.exception.SubscribeException;
import com.netflix.hermes.repository.AnnounceLogStore;
import com.netflix.hermes.repository.RepositoryFactory;
import com.netflix.lifecycle.LifecycleMode;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import net.jcip.annotations.GuardedBy;

/**
 * handles all message subscriptions
 * 
 */
@FineGrainedLazySingleton
public class FastPropertySubscriptionManager implements SubscriptionManager
{
	private static final ILog LOGGER = LogManager.getLogger(SubscriptionManager.class);
    
	private final ThreadPoolManager tpMgr;
	
	private final RepositoryFactory repoFactory;
	
	private final Provider<AnnounceLogStore> announceLogStoreProvider;
	
	// subscription map with key as the topic name
	@GuardedBy("this")
	private final Map<String, FastPropertySubscription> subscriptionMap;
	
	@Inject
	public FastPropertySubscriptionManager(
			HermesLibrary hermesLib,
			ThreadPoolManager tpMgr,
			RepositoryFactory repoFactory,
			Provider<AnnounceLogStore> announceLogStoreProvider)
	{
		super();

		this.tpMgr = tpMgr;
		this.repoFactory = repoFactory;
		this.announceLogStoreProvider = announceLogStoreProvider;
		subscriptionMap = Maps.newHashMap();
	}
	
	/**
	 * private constructor for singleton pattern, only for NFLibrary mode, DO NOT call directly.
	 */
	private FastPropertySubscriptionManager()
	{
		// The library-mode constructor uses global instances and supplies a provider that makes a
		// new AnnounceLogStore on each get().
		this.tpMgr = ThreadPoolManager.getInstance();
		this.repoFactory = RepositoryFactory.getInstance();
		this.announceLogStoreProvider = new Provider<AnnounceLogStore>()
        {
            @Override
            public AnnounceLogStore get()
            {
                return new AnnounceLogStore();
            }
        };
		subscriptionMap = Maps.newHashMap();
	}
	
	/**
	 * The holder class is loaded on the first getInstance call, so the singleton is built lazily,
	 * and JVM class initialization makes its creation happen once.
	 */
	private static class SingletonHolder
	{
		private static final FastPropertySubscriptionManager INSTANCE = new FastPropertySubscriptionManager();
	}
	
	public static SubscriptionManager getInstance()
	{
		// Throws IllegalStateException outside NFLIBRARY mode before the holder is touched, so no
		// singleton is created in injection mode.
		Preconditions.checkState(LifecycleMode.get() == LifecycleMode.NFLIBRARY, "Do not call getInstance() when in Dependency Injection mode");
		return SingletonHolder.INSTANCE;
	}
	
	@PostConstruct
	@Override
	public void initialize()
	{}

	@PreDestroy
	@Override
	public void shutdown()
	{
		// Clearing the map lets the same topics be subscribed again afterwards.
		unsubscribeAll();
	}
	
	@Override
	public Subscription subscribe(String topic, Consumer consumer) throws SubscribeException
	{
		// The two-argument form uses the default policy.
		return subscribe(topic, consumer, SubscriptionPolicy.DEFAULT_POLICY);
	}
	
	@Override
	public Subscription subscribe(String topic, Consumer consumer, SubscriptionPolicy policy) throws DuplicateSubscriptionException, SubscribeException
	{
		return this.subscribeInternal(topic, consumer, policy);
	}
	
	/**
	 * for each topic, we can only subscribe to it ONCE otherwise DuplicateSubscriptionException is to be thrown
	 * 
	 * @param topic
	 * @param consumer
	 * @param policy
	 * @throws DuplicateSubscriptionException
	 */
	private Subscription subscribeInternal(String topic, Consumer consumer, SubscriptionPolicy policy) throws DuplicateSubscriptionException, SubscribeException
	{
		FastPropertySubscription subscription = null;
		synchronized (this)
		{
			// The manager rejects a repeated topic whatever the policy says;
			// allowDuplicateSubscription in FastData only decides reuse of FastData's own cache
			// before this point.
			if (this.subscriptionMap.containsKey(topic))
			{
				throw new DuplicateSubscriptionException(String.format("topic %s is already subscribed. duplicate subscription is forbidden", topic));
			}
			else
			{
				// normal path
				subscription = new FastPropertySubscription(topic, consumer, policy, this.tpMgr, this.repoFactory, this.announceLogStoreProvider);
				this.subscriptionMap.put(topic, subscription);
			}
		}
		
		// Logged after the lock is released, so logging does not hold up other subscribers.
		LOGGER.infof("topic %s is successfully subscribed by %s", topic, consumer.getClass().getName());
		return subscription;
	}

	@Override
	public void unsubscribeAll() throws SubscribeException
    {
        synchronized (this)
        {
            LOGGER.infof("Removing %d subscriptions", subscriptionMap.size());
            // Only drops the map entries; afterwards any topic can be subscribed again.
            subscriptionMap.clear();
        }
    }
}

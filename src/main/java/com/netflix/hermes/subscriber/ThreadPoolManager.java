/*
 * Holds the scheduled pool of daemon threads that subscription work runs on, reached through
 * getSubscriptionDownloadThreadPool. The pool size is read from configuration once, when the
 * manager is built, so later changes to the property do not resize it. The static instance and any
 * instance built by injection are separate objects, and each has its own pool.
 */
package com.netflix.hermes.subscriber;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.netflix.config.NetflixConfiguration;

/**
 * The thread pool on which subscriptions download and consume data
 * (hermes.subscriber.downloadThreads daemon threads, 4 by default).
 */
@Singleton
public class ThreadPoolManager {

	private static final ThreadPoolManager INSTANCE = new ThreadPoolManager();

	private final ScheduledExecutorService subscriptionDownloadThreadPool;

	public static ThreadPoolManager getInstance() {
		return INSTANCE;
	}

	@Inject
	public ThreadPoolManager() {
		final AtomicInteger count = new AtomicInteger();
		subscriptionDownloadThreadPool = Executors.newScheduledThreadPool(
				NetflixConfiguration.getConfigInstance().getInt("hermes.subscriber.downloadThreads", 4), new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						// The shared counter numbers threads 1, 2, 3 in creation order, and daemon
						// threads let the JVM exit while downloads are still pending.
						Thread t = new Thread(r, "hermes-subscription-download-" + count.incrementAndGet());
						t.setDaemon(true);
						return t;
					}
				});
	}

	public ScheduledExecutorService getSubscriptionDownloadThreadPool() {
		return subscriptionDownloadThreadPool;
	}
}

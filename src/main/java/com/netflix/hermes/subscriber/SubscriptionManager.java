/*
 * Declares how consumers subscribe to topics: initialize before use and shutdown at the end,
 * subscribe with the default or a given policy, and unsubscribe everything. Only the form that
 * takes a policy declares DuplicateSubscriptionException.
 */
package com.netflix.hermes.subscriber;

import com.netflix.hermes.exception.DuplicateSubscriptionException;
import com.netflix.hermes.exception.SubscribeException;

/**
 * Subscribes consumers to topics.
 */
public interface SubscriptionManager {

	void initialize();

	void shutdown();

	Subscription subscribe(String topic, Consumer consumer) throws SubscribeException;

	Subscription subscribe(String topic, Consumer consumer, SubscriptionPolicy policy) throws DuplicateSubscriptionException, SubscribeException;

	void unsubscribeAll() throws SubscribeException;
}

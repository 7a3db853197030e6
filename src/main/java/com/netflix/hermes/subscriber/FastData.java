/*
 * Keeps an up-to-date decoded value for one topic. A Builder checks its settings, works out an
 * optional fallback value by running a resource's or a configuration property's bytes through the
 * filters and the decoder, and returns one cached FastData per topic from a static map. The
 * constructor subscribes the inner DecoderConsumer either at once through the given subscription
 * manager or, when none was given, later from a HermesFactory injection callback. Each delivered
 * entry is filtered, decoded and stored in a volatile field, and then every registered listener
 * gets the old and new value. Readers can call getValue at any time; before the first update it
 * returns the fallback, or null if none was set.
 */
package com.netflix.hermes.subscriber;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.netflix.config.NetflixConfiguration;
import com.netflix.hermes.HermesFactory;
import com.netflix.hermes.data.DataEntry;
import com.netflix.hermes.exception.DataConsumeException;
import com.netflix.hermes.exception.DecodeException;
import com.netflix.hermes.exception.DuplicateSubscriptionException;
import com.netflix.hermes.exception.FilterException;
import com.netflix.hermes.exception.ListenerException;
import com.netflix.hermes.exception.SubscribeException;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeoutException;

import javax.persistence.EntityExistsException;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.io.IOUtils;

/**
 * A per-topic cached representation of a fast property
 */
public class FastData<T>
{
	/**
	 * Called on the delivering thread after the new value is already stored; an exception thrown
	 * here is logged and neither stops the remaining listeners nor undoes the update.
	 */
	public interface Listener<T>
	{
		public void onValueChange(T oldValue, T newValue) throws ListenerException; 
	}
	
	/**
	 * Collects settings for one topic; topic and decoder must be set before build(), or build()
	 * throws IllegalStateException.
	 */
	public static class Builder<T>
	{
		private final SubscriptionManager subMgr;
		
		private String topic = null;
		
		private Decoder<T> decoder = null;
		
		/**
		 * Starts as the shared immutable empty list; filter() swaps in an ArrayList on the first
		 * add.
		 */
		private List<Filter> filters = Collections.emptyList();
		
		/**
		 * Starts as the immutable empty set; listener() swaps in a HashSet on the first add.
		 */
		private Set<Listener<T>> listeners = Collections.emptySet();
		
		/**
		 * Turned on only by initWaitTime(); when true, eager subscription blocks until the first
		 * update arrives or the wait time runs out.
		 */
		private boolean waitInitUpdate = false;
		
		private long initWaitTime = 60 * 1000;
		
		private SubscriptionPolicy subscriptionPolicy = SubscriptionPolicy.DEFAULT_POLICY;
		
		private String fallbackProperty = null;
		
		private String fallbackResource = null;
		
		/**
		 * Starting value of the FastData; build() overwrites it with a decoded resource and then
		 * with a decoded property, so with all three set the property wins.
		 */
		private T fallbackValue = null;
		
		/**
		 * When true, eager subscription failures are logged and build() still returns an instance,
		 * holding the fallback value.
		 */
		private boolean swallowSubscribeException = true;
		
		/**
		 * @param subMgr may be null, in which case delayed subscription is required
		 */
		/* package_private */ Builder(SubscriptionManager subMgr)
		{
			this.subMgr = subMgr;
		}
		
		public Builder()
		{
			this.subMgr = HermesFactory.getInstance().getFastPropertySubscriptionManager();
		}
		
		public Builder<T> topic(String topic)
		{
			if (topic == null || topic.isEmpty())
			{
				throw new IllegalArgumentException("topic is null or empty");
			}
			
			this.topic = topic;
			return this;
		}
		
		public Builder<T> decoder(Decoder<T> decoder)
		{
			if (decoder == null)
			{
				throw new IllegalArgumentException("decoder is null");
			}
			
			this.decoder = decoder;
			return this;
		}
		
		/**
		 * raw data will go thru all added filters in the order they were added
		 * before being decoded
		 * 
		 * @param filter
		 */
		public Builder<T> filter(Filter filter)
		{
			if (filter == null)
			{
				throw new IllegalArgumentException("filter is null");
			}
			
			// The empty default cannot be added to, so the first filter replaces it; filters then
			// run in the order they were added.
			if (filters.isEmpty())
			{
				filters = new ArrayList<Filter>();
			}
			this.filters.add(filter);
			return this;
		}
		
		/**
		 * add listener
		 * 
		 * @param listener
		 * @throws EntityExistsException
		 */
		public Builder<T> listener(Listener<T> listener) throws EntityExistsException
		{
			Preconditions.checkNotNull(listener);
			// Same swap as for filters, since the default empty set cannot be added to.
			if (listeners.isEmpty())
			{
				listeners = new HashSet<Listener<T>>();
			}
			// HashSet.add returns false for an equal listener that is already present, and that
			// case is reported as EntityExistsException instead of being ignored.
			boolean added = this.listeners.add(listener);
			if (!added)
			{
				throw new EntityExistsException(String.format("listener was already added before: %s", listener));
			}
			return this;
		}
		
		public Builder<T> initWaitTime(long initWaitTime)
		{
			if (initWaitTime <= 0)
			{
				throw new IllegalArgumentException("initWaitTime must be a positive number");
			}
			
			// Setting a wait time is what turns on blocking for the initial update.
			this.waitInitUpdate = true;
			this.initWaitTime = initWaitTime;
			return this;
		}
		
		public Builder<T> subscriptionPolicy(SubscriptionPolicy subscriptionPolicy)
		{
			if (subscriptionPolicy == null)
			{
				throw new IllegalArgumentException("subscriptionPolicy is null");
			}
			
			this.subscriptionPolicy = subscriptionPolicy;
			return this;
		}
		
		public Builder<T> fallbackProperty(String propertyName)
		{
			if (propertyName == null)
			{
				throw new IllegalArgumentException("propertyName is null");
			}
			
			this.fallbackProperty = propertyName;
			return this;
		}
		
		/**
		 * config the name of the resource as fall back value. 
		 * content in resource will go thru defined filters and be used as raw data 
		 * for further decoding.
		 * 
		 * if both fallback property and resource are defined, precedence of property is higher
		 * than resource
		 * 
		 * @param resourceName
		 */
		public Builder<T> fallbackResource(String resourceName)
		{
			if (resourceName == null)
			{
				throw new IllegalArgumentException("resourceName is null");
			}
			
			this.fallbackResource = resourceName;
			return this;
		}
		
		public Builder<T> fallbackValue(T value)
		{
			if (value == null)
			{
				throw new IllegalArgumentException("value is null");
			}
			
			this.fallbackValue = value;
			return this;
		}
		
		public Builder<T> swallowSubscribeException(boolean val)
		{
			this.swallowSubscribeException = val;
			return this;
		}
		
		public FastData<T> build() throws SubscribeException
		{
			if (topic == null)
			{
				throw new IllegalStateException("topic is not set");
			}
			
			if (decoder == null)
			{
				throw new IllegalStateException("decoder is not set");
			}
			
			// The resource is decoded before the property, so when both are set the property
			// replaces this result; for example, a resource decoding to A and a property decoding
			// to B leave fallbackValue at B.
			if (fallbackResource != null)
			{
				URL url = NetflixConfiguration.getResource(fallbackResource);
				try
				{
					InputStream is = url.openStream();
					try
					{
						byte[] contentBytes = IOUtils.toByteArray(is);
						for (Filter filter : this.filters)
						{
							contentBytes = filter.process(contentBytes);
						}
						this.fallbackValue = this.decoder.decode(contentBytes);
					}
					finally
					{
						// Closed in finally so the stream is released even when a filter or the
						// decoder throws.
						IOUtils.closeQuietly(is);
					}
				}
				catch (IOException ioEx)
				{
					// Read, filter and decode failures all become IllegalArgumentException, so a
					// bad fallback fails build() at once.
					throw new IllegalArgumentException("failed to read bytes from fallback resource: " + fallbackResource, ioEx);
				}
				catch (FilterException filterEx)
				{
					throw new IllegalArgumentException("failed to filter bytes read from fallback resource: " + fallbackResource, filterEx);
				}
				catch (DecodeException decodeEx)
				{
					throw new IllegalArgumentException("failed to decode bytes read from fallback resource: " + fallbackResource, decodeEx);
				}
			}
			
			if (fallbackProperty != null)
			{
				try
				{
					String propertyValue = NetflixConfiguration.getInstance().getString(fallbackProperty);
					// A missing property fails the build instead of falling back to the resource
					// or to an explicit value.
					if (propertyValue == null)
					{
						throw new IllegalArgumentException("failed to get fallback property: " + fallbackProperty);
					}
					
					// The property text is encoded as UTF-8 so that it enters the same filter and
					// decode path as live data bytes.
					byte[] contentBytes = propertyValue.getBytes(Charsets.UTF_8);
					for (Filter filter : this.filters)
					{
						contentBytes = filter.process(contentBytes);
					}
					this.fallbackValue = this.decoder.decode(contentBytes);
				}
				catch (ConfigurationException ce)
				{
					throw new IllegalArgumentException("failed to get string value from fallback property: " + fallbackProperty, ce);
				}
				catch (FileNotFoundException fe)
				{
					throw new IllegalArgumentException("failed to get string value from fallback property: " + fallbackProperty, fe);
				}
				catch (FilterException filterEx)
				{
					throw new IllegalArgumentException("failed to filter bytes read from fallback property: " + fallbackProperty, filterEx);
				}
				catch (DecodeException decodeEx)
				{
					throw new IllegalArgumentException("failed to decode bytes read from fallback property: " + fallbackProperty, decodeEx);
				}
			}
			
			// With no manager the subscription must happen later in an injection callback. That is
			// allowed only if the policy permits it, and not together with initWaitTime, because
			// there is nothing to wait on at build time.
			if (this.subMgr == null)
			{
				if (this.subscriptionPolicy.allowDelayedSubscription())
				{
					// delayed subscription can't be used with wait for initial update
					if (this.waitInitUpdate)
					{
						throw new IllegalArgumentException("FastData.Builder.initWaitTime can't be set with delayed subscription case");
					}
				}
				else
				{
					throw new IllegalArgumentException("SubscriptionManager is null. it can happen only in DI mode where you pass in null pointer from HermesFactory.getFastPropertySubscriptionManager() to FastData.Builder(...). Please check your init order, like injecting HermesInjectionInitializer first. if you like delayed subscription, please set SubscriptionPolicy.allowDelayedSubscription to true. Otherwise, please make sure non-null SubscriptionManager is provided to FastData.Builder(...).");
				}
			}
			
			// The check and the insert happen under one lock, so two builds of one topic cannot
			// both create instances. The constructor, including any subscribe call and initial
			// wait, also runs inside this lock, so other builds wait for it.
			synchronized (FastData.cacheLock)
			{
				if (FastData.cacheMap.containsKey(this.topic))
				{
					if (this.subscriptionPolicy.allowDuplicateSubscription())
					{
						// The cached instance is returned as it is; this builder's decoder,
						// filters, listeners and fallback are not applied to it.
						return (FastData<T>)FastData.cacheMap.get(this.topic);
					}
					else
					{
						// duplicate subscription is not allowed explicitly
						throw new DuplicateSubscriptionException(
								String.format("topic %s is already subscribed. duplicate subscription is forbidden", this.topic));
					}
				}
				else
				{
					// normal path
					FastData<T> fastData = new FastData<T>(this);
					// Cached only after the constructor returns; if the constructor throws, the
					// topic is not recorded and a later build can try again.
					FastData.cacheMap.put(this.topic, fastData);
					return fastData;
				}
			}
		}
	}
	
	/**
	 * Given to the subscription as the receiver of raw entries; it reads and writes the enclosing
	 * instance's filters, decoder, value and listeners.
	 */
	private class DecoderConsumer implements Consumer
	{
		@Override
		public void consume(DataEntry dataEntry) throws DataConsumeException
		{
			try
			{
				byte[] contentBytes = dataEntry.getContentAsByteArray();
				for (Filter filter : filters)
				{
					contentBytes = filter.process(contentBytes);
				}
				// Decoding finishes before value is touched, so a filter or decode failure leaves
				// the previous value in place.
				T newValue = decoder.decode(contentBytes);
				
				// link the old reference before assigning new value
				T oldValue = value;
				value = newValue;
				
				// notify listener
				for (Listener<T> listener : listeners)
				{
					LOGGER.debugf("notify listener: %s", listener);
					try
					{
						listener.onValueChange(oldValue, newValue);
					}
					catch (Throwable t)
					{
						LOGGER.errorf("caught exception while notifying listener: %s", t, listener);
					}
				}
			}
			catch (FilterException filterEx)
			{
				// The retry flag of the underlying failure is passed on, so the caller can decide
				// whether to redeliver.
				throw new DataConsumeException("failed to filter data", filterEx.isRetrable(), filterEx);
			}
			catch (DecodeException decodeEx)
			{
				throw new DataConsumeException("failed to decode data", decodeEx.isRetrable(), decodeEx);
			}
		}
	}
	
	private static final ILog LOGGER = LogManager.getLogger(FastData.class);
	
	/**
	 * Guards every read and write of cacheMap, which is a plain HashMap.
	 */
	private static final Object cacheLock = new Object();
	
	/**
	 * Holds one FastData per topic for the whole process and is shared by all builders; it uses
	 * the raw type because topics hold different value types.
	 */
	private static final HashMap<String, FastData> cacheMap = Maps.newHashMap();
	
	private final String topic;
	
	private final Decoder<T> decoder;
	
	private final List<Filter> filters;
	
	private final SubscriptionPolicy subscriptionPolicy;
	
	private final DecoderConsumer consumer;
	
	/**
	 * Copy-on-write, so consume() can iterate while addListener and removeListener run on other
	 * threads; each iteration sees a snapshot.
	 */
	private final CopyOnWriteArraySet<Listener<T>> listeners;
	
	/**
	 * Volatile so that getValue on any thread sees the latest decoded value; it starts as the
	 * fallback.
	 */
	private volatile T value = null;
	
	/**
	 * Null until a subscribe call succeeds. A swallowed failure of subscribe itself, or a failed
	 * delayed subscribe, leaves it null.
	 */
	private volatile Subscription subscription = null;
	
	private FastData(Builder<T> builder) throws DuplicateSubscriptionException, SubscribeException
	{
		this.topic = builder.topic;
		this.decoder = builder.decoder;
		this.filters = builder.filters;
		this.subscriptionPolicy = builder.subscriptionPolicy;
		this.value = builder.fallbackValue;
		this.consumer = new DecoderConsumer();
		// The builder's listeners are copied into a new set; after that, changes go through
		// addListener and removeListener.
		this.listeners = new CopyOnWriteArraySet<Listener<T>>(builder.listeners);

		if (builder.subMgr != null)
		{
			doEagerSusbscription(builder);
		}
		else
		{
			doDelayedSusbscription();
		}
	}

	private void doEagerSusbscription(Builder<T> builder)
	{
		try 
		{
			// normal path
			this.subscription = builder.subMgr.subscribe(this.topic, this.consumer, this.subscriptionPolicy); 

			// The subscription is stored before the wait, so a swallowed timeout still leaves a
			// subscription that may deliver later.
			if (builder.waitInitUpdate)
			{
				LOGGER.info("synchrnously wait initial update to finish");
				this.subscription.waitInitUpdate(builder.initWaitTime);
				LOGGER.info("initial update completed");
			}
		} 
		catch (DuplicateSubscriptionException e) 
		{
			// A duplicate subscription is always rethrown, even with swallowSubscribeException
			// set.
			throw e;
		}
		catch (SubscribeException e) 
		{
			String msg = "caught SubscribeException";

			// exception in subscription/retrieve won't propagate to the app when swallowSubscribeException is set to TRUE
			if (!builder.swallowSubscribeException)
			{
				throw new SubscribeException(msg, e);
			}
			LOGGER.error("Eager subscription failed", e);
		}
		catch (TimeoutException e) 
		{
			String msg = "caught TimeoutException when waiting for initial update to finish";

			// similarly, exception in subscription/retrieve won't propagate to the app when swallowSubscribeException is set to TRUE
			if (!builder.swallowSubscribeException)
			{
				throw new SubscribeException(msg, e);
			}
			LOGGER.error("Eager subscription failed", e);
		}
		catch (Exception e)
		{
			// just in case
			if (!builder.swallowSubscribeException)
			{
				throw new SubscribeException("Eager subscription failed", e);
			}
			LOGGER.error("Eager subscription failed", e);
		}
	}

	private void doDelayedSusbscription()
	{
		// Runs when HermesFactory injects a manager. It subscribes this instance's consumer at
		// that point and only logs a failure, so subscription stays null in that case.
		HermesFactory.InjectListener<FastPropertySubscriptionManager> listener = new HermesFactory.InjectListener<FastPropertySubscriptionManager>()
		{
			@Override
			public void onInject(FastPropertySubscriptionManager subMgr) throws ListenerException
			{
				try
				{
					subscription = subMgr.subscribe(topic, consumer, subscriptionPolicy);
				}
				catch (Throwable t)
				{
					// swallow all types of exception so none escape into the injection callback
					LOGGER.error("Delayed subscription failed", t);
				}
			}
		};

		HermesFactory.getInstance().registerInjectListener(FastPropertySubscriptionManager.class, listener);
	}
	
	public String getTopic()
	{
		return this.topic;
	}

	public T getValue() throws IllegalStateException
	{
		// Returns the fallback, or null, until the first entry is consumed; it never blocks.
		return this.value;
	}
	
	/**
	 * @throws IllegalStateException if no subscription is available
	 */
	public Subscription getSubscription() throws IllegalStateException
	{
		if (this.subscription == null)
		{
			throw new IllegalStateException("subscription is null due to failure");
		}
		
		return this.subscription;
	}
	
	/**
	 * Returns false when the listener is already registered. A new listener is notified from the
	 * next update on and is not given the current value.
	 */
	public boolean addListener(Listener<T> listener)
	{
		return this.listeners.add(listener);
	}
	
	public boolean removeListener(Listener<T> listener)
	{
		return this.listeners.remove(listener);
	}
}

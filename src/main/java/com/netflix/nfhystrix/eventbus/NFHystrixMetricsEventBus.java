/*
 * Streams Hystrix metrics as JSON strings onto the event bus topic hystrix-metrics, polling only
 * while that topic has listeners. Class initialization builds the singleton, whose constructor
 * registers a topic observer. A positive listener count starts the HystrixMetricsPoller, and a
 * count of zero or less pauses it. The poller hands each JSON metric to HystrixMetricsListener,
 * which publishes it to the topic.
 */
package com.netflix.nfhystrix.eventbus;

import com.netflix.config.FastProperty;
import com.netflix.eventbus.NFEventBus;
import com.netflix.eventbus.topic.NFEventTopic;
import com.netflix.eventbus.topic.NFEventTopicObserver;
import com.netflix.hystrix.contrib.metrics.eventstream.HystrixMetricsPoller;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * To start the poller, add a listener to HYSTRIX_METRIC_TOPIC
 */
public class NFHystrixMetricsEventBus
{
	private static final Logger logger = LoggerFactory.getLogger(NFHystrixMetricsEventBus.class);
	
	/**
	 * Read only once, when the singleton builds its poller, so later changes to this property do
	 * not reach the running poller.
	 */
	private static final FastProperty.IntProperty pollingDelay =
			new FastProperty.IntProperty("nf.hystrix.eventbus.polling.delay", 750);
	
	private static final NFEventTopic HYSTRIX_METRIC_TOPIC = new NFEventTopic()
	{
		@Override
		public String getTopicId()
		{
			return "hystrix-metrics";
		}
	};
	
	/**
	 * Declared after the topic and delay fields because its constructor and field initializers use
	 * both; placed above them, static initialization would still see them as null.
	 */
	private static final NFHystrixMetricsEventBus INSTANCE = new NFHystrixMetricsEventBus();
	
	/**
	 * The empty body is enough: calling it forces class initialization, which creates INSTANCE and
	 * registers the observer.
	 */
	public static void initialize() { }
	
	private final HystrixMetricsListener pollerListener = new HystrixMetricsListener();
	private final HystrixMetricsPoller poller = new HystrixMetricsPoller(pollerListener, pollingDelay.get());
	
	private NFHystrixMetricsEventBus()
	{
		NFEventBus.Instance.addTopicObserver(HYSTRIX_METRIC_TOPIC.getTopicId(), new NFEventTopicObserver()
		{
			@Override
			public void numListeners(int num)
			{
				if (num > 0)
				{
					NFHystrixMetricsEventBus.logger.debug("HYSTRIX_METRIC_TOPIC poller start");
					poller.start();
				}
				else
				{
					NFHystrixMetricsEventBus.logger.debug("HYSTRIX_METRIC_TOPIC poller pause");
					poller.pause();
				}
			}
			
			@Override
			public String getId()
			{
				return "HystrixEventBus_" + HYSTRIX_METRIC_TOPIC.getTopicId();
			}
		});
	}
	
	private static class HystrixMetricsListener implements HystrixMetricsPoller.MetricsAsJsonPollerListener
	{
		@Override
		public void handleJsonMetric(String json)
		{
			NFEventBus.Instance.publish(HYSTRIX_METRIC_TOPIC, json);
		}
	}

	/**
	 * Only makes sure initialization doesn't blow up, not that it does something right.
	 */
	public static class UnitTest
	{
		@Test
		public void start()
		{
			NFHystrixMetricsEventBus.initialize();
		}
	}
}

package com.netflix.eventbus.topic;

/**
 * A named topic of {@link com.netflix.eventbus.NFEventBus}.
 */
public interface NFEventTopic {

    String getTopicId();
}

package com.netflix.eventbus.topic;

/**
 * Told how many listeners a topic has, each time that number changes and once when it is added.
 */
public interface NFEventTopicObserver {

    void numListeners(int num);

    String getId();
}

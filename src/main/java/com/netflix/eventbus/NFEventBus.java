/*
 * Routes events to per-topic listener lists and tells per-topic observers the listener count
 * whenever it changes. Both kinds of list are created on demand by get() and are copy-on-write, so
 * publishing and notifying iterate a snapshot while adds and removes go on. Adding or removing a
 * listener locks that topic's list, so the size sent to observers matches the change just made. A
 * listener or observer that throws is logged and skipped, and the rest still run.
 */
package com.netflix.eventbus;

import com.netflix.eventbus.topic.NFEventTopic;
import com.netflix.eventbus.topic.NFEventTopicObserver;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Topic based bus: events published to a topic go to the listeners of that topic. Observers of a
 * topic learn how many listeners it has, so that a producer runs only while someone listens.
 */
public enum NFEventBus {

    /**
     * The single enum constant gives one shared bus.
     */
    Instance;

    private static final Logger LOGGER = LoggerFactory.getLogger(NFEventBus.class);

    /**
     * Receives the events of a topic.
     */
    public interface Listener {
        void onEvent(NFEventTopic topic, Object event);
    }

    private final ConcurrentHashMap<String, List<Listener>> listeners = new ConcurrentHashMap<String, List<Listener>>();
    private final ConcurrentHashMap<String, List<NFEventTopicObserver>> observers =
            new ConcurrentHashMap<String, List<NFEventTopicObserver>>();

    public void addTopicObserver(String topicId, NFEventTopicObserver observer) {
        get(observers, topicId).add(observer);
        // A new observer is told the current count at once, which is 0 if the topic has no
        // listeners yet, instead of waiting for the next change.
        observer.numListeners(get(listeners, topicId).size());
    }

    public void addTopicListener(String topicId, Listener listener) {
        List<Listener> forTopic = get(listeners, topicId);
        synchronized (forTopic) {
            forTopic.add(listener);
            notifyObservers(topicId, forTopic.size());
        }
    }

    public void removeTopicListener(String topicId, Listener listener) {
        List<Listener> forTopic = get(listeners, topicId);
        synchronized (forTopic) {
            // Observers hear only about real removals; removing a listener that was not registered
            // sends nothing.
            if (forTopic.remove(listener)) {
                notifyObservers(topicId, forTopic.size());
            }
        }
    }

    public void publish(NFEventTopic topic, Object event) {
        // A topic with no listeners gets an empty list created and delivers nothing. A listener
        // added twice receives each event twice.
        for (Listener listener : get(listeners, topic.getTopicId())) {
            try {
                listener.onEvent(topic, event);
            } catch (Exception e) {
                LOGGER.error("Listener of topic " + topic.getTopicId() + " failed.", e);
            }
        }
    }

    private void notifyObservers(String topicId, int num) {
        for (NFEventTopicObserver observer : get(observers, topicId)) {
            try {
                observer.numListeners(num);
            } catch (Exception e) {
                LOGGER.error("Observer " + observer.getId() + " of topic " + topicId + " failed.", e);
            }
        }
    }

    /**
     * When two threads create a topic's list at the same moment, putIfAbsent keeps the first one
     * stored. The other thread drops its own list and uses the stored one, so no added listener or
     * observer is lost.
     */
    private static <T> List<T> get(ConcurrentHashMap<String, List<T>> map, String topicId) {
        List<T> list = map.get(topicId);
        if (null == list) {
            List<T> newList = new CopyOnWriteArrayList<T>();
            list = map.putIfAbsent(topicId, newList);
            if (null == list) {
                list = newList;
            }
        }
        return list;
    }
}

package com.netflix.logging.messaging;

import java.util.List;

/**
 * Handles one batch of the objects collected by a {@link MessageBatcher}.
 */
public interface MessageProcessor<T> {

    void process(List<T> objects);
}

package com.netflix.loadbalancer;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A map that is safe to read and change from several threads at once.
 */
public class LockMap<K, V> extends ConcurrentHashMap<K, V> {

    private static final long serialVersionUID = 1L;
}

package com.drarotix.fusion.migratecm7tocmx.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory key-value store; safe for the many virtual threads that call it at once.
 */
public abstract class Cache<K, V> {

    private final Map<K, V> store = new ConcurrentHashMap<>();

    public void put(K key, V value) {
        store.put(key, value);
    }

    public V get(K key) {
        return store.get(key);
    }

    public void clear() {
        store.clear();
    }
}

/*
 * Bounded cache that evicts the least recently used entry; every method synchronizes on the
 * instance.
 */
package com.telmezo.data.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Thread-safe cache keeping the maxEntries most recently used entries.
 */
public class LruCache<K, V> {

    private final Map<K, V> _map;

    public LruCache(final int maxEntries) {
        // The true flag orders the map by access, so get also moves an entry to the newest end.
        // After each put, removeEldestEntry drops the oldest entry once size exceeds maxEntries.
        _map = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxEntries;
            }
        };
    }

    public synchronized V get(K key) {
        return _map.get(key);
    }

    public synchronized V put(K key, V value) {
        return _map.put(key, value);
    }

    public synchronized V remove(K key) {
        return _map.remove(key);
    }
}

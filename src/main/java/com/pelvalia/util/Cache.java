package com.pelvalia.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class is used to store objects in a {@link SoftReference} and a hard-referenced LRU hashmap,
 * through this class, objects can be put and got.
 */
public class Cache<K, V> {
    
    /**
     * Two-level cache: a bounded LRU map of hard references backed by a soft-reference cache for
     * entries pushed out of it.
     */
    private SoftCache<K, V> softCache;
    private LinkedHashMap<K, V> hardCache;
    private int maxSize;
    
    @SuppressWarnings("serial")
    public Cache(int maxHardCacheSize) {
        softCache = new SoftCache<K, V>();
        // This map keeps insertion order, not access order, so reads never refresh an entry; only
        // put does.
        hardCache = new LinkedHashMap<K, V>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // Runs after each insert, so the map holds at most maxSize entries and the eldest
                // goes to the soft cache instead of being dropped.
                if (hardCache.size() > maxSize) {
                    // Move the oldest entry to the soft cache
                    softCache.put(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
        
        // Set after the map is built; that is fine because eviction only runs on put, which cannot
        // happen before the constructor returns.
        maxSize = maxHardCacheSize;
    }
    
    public Cache() {
        this(20);
    }
    
    public V get(K key) {
        V value = hardCache.get(key);
        // A null value stored in the hard cache cannot be told apart from a miss and falls through
        // to the soft cache.
        if (value == null) {
            value = softCache.get(key);
        }
        
        return value;
    }
    
    public void put(K key, V value) {
        /*
         * IMPORTANT NOTE: In the LRU Map implementation, when an entry is added with the same
         * key as another entry, the entry is not moved to the tail of the queue to express it has
         * been used more recently.
         * 
         * In order to do so, the entry has to be first removed actively.
         */
        hardCache.remove(key);
        hardCache.put(key, value);
    }
    
    public void clear() {
        hardCache.clear();
        softCache.clear();
    }
}

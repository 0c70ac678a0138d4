/*
 * Maps keys to softly referenced values, so the garbage collector may reclaim cached values under
 * memory pressure; get returns null both for absent keys and for entries whose value was
 * reclaimed.
 */
package com.pelvalia.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class SoftCache<K, V>
{
    private HashMap<K, SoftReference<V>>   map   = new HashMap<K, SoftReference<V>>();
    private ReferenceQueue<V>   queue = new ReferenceQueue<V>();

    public V get(K key)
    {
        V value = null;
        
        SoftReference<V> ref = map.get(key);
        if(ref != null)
            value = ref.get();
            
        return value;
    }
    
    public void put(K key, V value)
    {
        map.remove(key);

        SoftReference<V> ref = new SoftReference<V>(value, queue);

        // Insert the new value
        map.put(key, ref);
        
        // Drain the references cleared by the GC
        int size = 0;
        
        // Polling only empties the queue; map entries whose values were cleared remain until
        // replaced or cleared.
        while(queue.poll()!=null) {size++;}
        
    }
    
    public void clear()
    {
        map.clear();
    }
}

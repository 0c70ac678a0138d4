package com.fenbetia.wps;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A LinkedHashMap that drops its eldest entry once it holds more than maxEntries.
 */
class LruMap extends LinkedHashMap
{
	final Cache backing;
	final int maxEntries;

	LruMap(Cache backing, int initialCapacity, float loadFactor, boolean lruOrder, int maxEntries)
	{
		super(initialCapacity, loadFactor, lruOrder);
	
		this.backing = backing;
		
		this.maxEntries = maxEntries;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry eldest)
	{
		return size() > maxEntries;
	}
}

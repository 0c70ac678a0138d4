/*
 * Accepts readings no older than maxAge milliseconds by the AgeMeter; the raw eval(Object) casts
 * to Reading and delegates.
 */
package com.fenbetia.wps;

import com.fenbetia.AgeMeter;
import com.fenbetia.ElementPredicate;
import com.fenbetia.Reading;

class AgeFilter implements ElementPredicate
{
	final ReadingStore store;
	final AgeMeter meter;
	final long maxAge;
	
	AgeFilter(ReadingStore store, AgeMeter meter, long maxAge) 
	{
		this.store = store;
		this.meter = meter;
		this.maxAge = maxAge;
	}

	public boolean eval(Reading r)
	{
		// Inclusive bound: an age of exactly maxAge still passes.
		return meter.millisSince(r.getAge()) <= maxAge;
	}

	@Override
	public boolean eval(Object o)
	{
		return eval((Reading) o);
	}
}

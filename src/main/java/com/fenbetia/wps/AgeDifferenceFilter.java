package com.fenbetia.wps;

import com.fenbetia.ElementPredicate;
import com.fenbetia.Reading;

/**
 * Matches readings whose age, measured from the reference reading's age, exceeds 5000.
 */
class AgeDifferenceFilter implements ElementPredicate<Reading>
{
	final Reading r;

	AgeDifferenceFilter(Reading r)
	{
		this.r = r;
	}
	
	@Override
	public boolean eval(Reading r2) 
	{
		return r.getAge().millisSince(r2.getAge()) > 5000;
	}
}

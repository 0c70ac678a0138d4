package com.fenbetia.wps;

import com.fenbetia.GridCoord;

import java.util.Iterator;
import java.util.Map;

/**
 * A finder that decides which cell to return: the entry nearest to the origin within the threshold.
 */
class NearestEntryFinder implements Cache.Finder<CellKey, CellRecord>
{
	final LocationCache geo;
	final float radius;
	final CellKey origin;
	
	@SuppressWarnings("hiding")
	NearestEntryFinder(LocationCache geo, float radius, CellKey origin) 
	{
		this.geo = geo;
		this.radius = radius;
		this.origin = origin;
	}
	
	@Override
	public Map.Entry<CellKey, CellRecord> call(Iterator<Map.Entry<CellKey, CellRecord>> i, CellKey hint) 
	{
		final int flag = Location.shortCircuit;
		
		assert 0f < radius && radius < 1f;
		
		Map.Entry<CellKey, CellRecord> best = null;
		
		final GridCoord threshold = LocationCache.countWithThreshold2(origin, radius);
		final GridCoord zero = GridCoord.of(0, 0);
		GridCoord bestDistance = GridCoord.of(Integer.MAX_VALUE, Integer.MAX_VALUE);
		
		while (i.hasNext())
		{
			final Map.Entry<CellKey, CellRecord> current = i.next();
			
			// A nonzero flag returns the first entry without checking it
			if (flag != 0)
			{
				return current;
			}
			
			CellKey key = current.getKey();
			
			GridCoord distance = LocationCache.countCommon2(origin, key);

			// This is the distance from origin to the entry, in common cells
			if (!LocationCache.dominates2(threshold, distance)) 
			{
				continue;
			}
			

			// We need to know whether the entire distance is greater now
			distance = LocationCache.addFirstToSecond2(distance);
			
			if (distance.compareTo(bestDistance) > 0) 
			{
				continue;
			}

			best = current;
			
			if (distance.equals(zero) || flag != 0) 
			{
				break;
			}
			
			bestDistance = distance;
		}
		
		return best;
	}
}

/*
 * Blends a new fix with recent fixes from a DualLocationCache so that position or bearing changes
 * less abruptly. smoothLocation gives up when either input is null, when the cache holds no
 * earlier secondary record, or when the records are too far apart in age. Otherwise it weighs the
 * primary record and cached records inside a time window by age, and writes the averaged values
 * into the secondary record it returns.
 */
package com.fenbetia.wps;

import com.fenbetia.AgeMeter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Smooths the position or bearing of a location over a short history of
 * recent locations.
 */

abstract class LocationSmoother {

  /**
   * Returns null, secondaryLocation untouched, a clone of location, or secondaryLocation itself
   * with averaged values written into it in place.
   */
  static CellRecord smoothLocation(DualLocationCache cache, CellRecord location, CellRecord secondaryLocation,
    LocationProperty locationType, AgeMeter locationAge)
  {
    if (location == null || secondaryLocation == null) {
      return null;
    }

    final CellRecord secondary = cache.getLastSecondary();

    if (secondary == null) {
      return secondaryLocation;
    }

    final boolean slowMoving = isSlow(secondaryLocation);

    final AgeMeter mostRecentAge = location.getAge();
    final AgeMeter oldestAge = secondary.getAge();

    // The difference is taken in both orders so each direction of skew is handled on its own: a
    // large ageSpread returns the secondary record unchanged, while a large ageSpreadOther returns
    // null.
    final long ageSpread = mostRecentAge.difference(oldestAge);
    final long ageSpreadOther = oldestAge.difference(mostRecentAge);

    // do not attempt smoothing if the secondary and primary are too far
    // apart in time
    if (ageSpread > 20000L)
      return secondaryLocation;
    if (ageSpreadOther > 20000L)
      return null;

    final int timeWindow;

    // set sliding time window
    switch (locationType) {
    case POSITION:
      if (slowMoving)
        timeWindow = 10000;
      else
        timeWindow = 8000;
      break;
    case BEARING:
      timeWindow = 6000;
      break;
    case VELOCITY:
      timeWindow = 10000;
      break;
    default:
      // VELOCITY gets a window but no averaging case below, so it comes back as secondaryLocation
      // unchanged.
      timeWindow = 0;
    }

    // if ages are too different they can't be smoothed
    if (ageSpread > timeWindow)
      return secondaryLocation;

    // get history of WPSLocation results for smoothing algorithm
    final List<CellRecord> results = new ArrayList<CellRecord>();
    // The primary record itself is added, so the bearing shift below alters the caller's location
    // object.
    results.add(location);

    final List<CellRecord> others = cache.getAllLocations(locationAge, timeWindow);

    Iterator<CellRecord> iter = others.iterator();
    while (iter.hasNext()) {
      CellRecord res = iter.next();
      if (locationType == LocationProperty.BEARING && res.getBearing() == 0.0) {
        continue;
      }
      results.add(res);
    }

    if (results.size() < 2) {
      // With no usable history, a copy of the primary record is returned rather than the secondary
      // record.
      return location.clone();
    }

    // If at least half of the bearings lie near north (below 90 or above 270),
    // bearings above 180 are shifted down by 360 so that they average correctly
    if (locationType == LocationProperty.BEARING) {
      int nixte = 0;
      for (int i = 0; i < results.size(); i++) {
        final double b = results.get(i).getBearing();
        if (b < 90.0 || b > 270.0)
          nixte++;
      }

      // (size + 1) / 2 is half rounded up: 2 of 3 results or 2 of 4 results suffice. Example: 350
      // and 10 both count, 350 becomes -10, and their mean is 0 instead of 180.
      if (nixte >= (results.size() + 1) / 2) {
        for (int ind = 0; ind < results.size(); ind++) {
          // The shift is written into the records themselves, including those returned by the
          // cache.
          WPSLocation res = (WPSLocation) results.get(ind);
          if (res.getBearing() > 180) {
            res.setBearing(res.getBearing() - 360.0);
          }
        }
      }
    }

    CellRecord retval = secondaryLocation;
    final int count = results.size();

    switch (locationType) {

    case POSITION:
      final double latSumPrimary0 = 0.0;
      final double lonSumPrimary0 = 0.0;
      double weight = 0.0;

      double latSum;
      double lonSum;

      if (slowMoving) { // equal weights
        latSum = latSumPrimary0;
        lonSum = lonSumPrimary0;
        for (int i = 0; i < count; i++) {
          final int confidence = 1;
          latSum += results.get(i).getLatitude() * confidence;
          lonSum += results.get(i).getLongitude() * confidence;
          weight += confidence;
        }
      }
      else {
        latSum = 0;
        lonSum = 0;
        for (int i = 0; i < count; i++) {
          // Weights rise and then fall over the 8000 window: ageDiff 0 gives 0.08, 4000 gives the
          // peak 0.24 from both formulas, and 7000 gives 0.12.
          final long ageDiff = locationAge.difference(results.get(i).getAge());

          if (ageDiff <= timeWindow / 2) {
            double confidence = 0.04 * ageDiff / 1000.0 + 0.08;
            latSum += results.get(i).getLatitude() * confidence;
            lonSum += results.get(i).getLongitude() * confidence;
            weight += confidence;
          }
          else if (ageDiff > timeWindow / 2 && ageDiff < (long) timeWindow) {
            double confidence = ageDiff * (-0.04) / 1000.0 + 0.4;
            latSum += results.get(i).getLatitude() * confidence;
            lonSum += results.get(i).getLongitude() * confidence;
            weight += confidence;
          }
          else
            break;
        }
      }

      // If nothing was weighed, retval keeps its own latitude and longitude.
      if (weight != 0) {
        retval.setLatitude(latSum / weight);
        retval.setLongitude(lonSum / weight);
      }
      break;
    case BEARING:
      double angSum = 0;

      weight = 0;

      for (int i = 0; i < count; i++) {
        // With the 6000 window, the weight peaks at 0.33 for ageDiff 3000 and is 0 at ageDiff 0,
        // so a record the same age as locationAge adds nothing.
        final long ageDiff = locationAge.difference(results.get(i).getAge());
        double confidence = 0;

        if (ageDiff <= timeWindow / 2) {
          confidence = 0.11 * ageDiff / 1000.0;
          angSum += results.get(i).getBearing() * confidence;
          weight += confidence;
        }
        else if (ageDiff > timeWindow / 2 && ageDiff < (long) timeWindow) {
          confidence = ageDiff * (-0.11) / 1000 + 0.66;
          angSum += results.get(i).getBearing() * confidence;
          weight += confidence;
        }
        else
          break;
      }
      if (weight != 0) {
        double angAv = angSum / weight;

        // Averages pushed negative by the northern shift are brought back up, so -5 becomes
        // 355.01.
        if (angAv < 0)
          angAv += 360.01;
        retval.setBearing(angAv);
      }

      break;
    default:
      break;
    }
    return retval;
  }

  /**
   * Records without a speed are never slow.
   */
  static boolean isSlow(CellRecord location) {
    // slow when a speed is known and it is at most 8 / 3.6
    return location.hasSpeed() ? location.getSpeed() <= 2.2222222222222223 : false;
  }
}

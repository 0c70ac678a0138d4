/*
 * Estimates a position from a Wi-Fi scan by pairing scanned access points with known AP signals,
 * then adds an error radius, speed and bearing. calculateLocation runs the steps in order: it
 * copies and sorts both lists, merges the scans into groupList, drops stale scans, trims both
 * lists to matching keys, filters AP signals around a reference location, and trims again so
 * estimateLocation can pair entries by index. groupList lives across calls, so each result also
 * depends on earlier scans. Speed and bearing come from the new fix plus the cache history, and
 * are set only when non-zero and some AP signals remained.
 */
package com.fenbetia.wps;

import com.fenbetia.AgeMeter;
import com.fenbetia.CellListUtils;
import com.fenbetia.GeoUtils;
import com.fenbetia.Group;
import com.fenbetia.Keyed;
import com.fenbetia.LogLevel;
import com.fenbetia.Logger2;
import com.fenbetia.Pair;
import com.fenbetia.ScannedAp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Each instance keeps scan groups between calls through groupList, which estimateSpeed and
 * estimateLocation read after calculateLocation has merged into it.
 */
class LocationEstimator
{
    /**
     * Log texts built once at class load. removeStale uses index 0, estimateLocation uses 1 to 4,
     * and filterSignals uses 5 and 6.
     */
    private static final String[] MESSAGES = {
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    private final Logger2 logger = Logger2.getLogger(LocationEstimator.class);

    /**
     * Sorted groups of scanned access points.
     */
    private final SortedGroupList groupList = new SortedGroupList(42);

    /**
     * Reverses the XOR obfuscation applied to the stored messages.
     */
    private static String decode(final String text)
    {
        // Each character is XORed with one of five fixed keys, chosen by its position modulo 5.
        // Running the same pass twice gives back the input.
        final char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 71;
                    break;
                case 1:
                    key = 31;
                    break;
                case 2:
                    key = 94;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 59;
                    break;
            }
            chars[i] = (char) (key ^ chars[i]);
        }
        // Interning lets equal results share one String instance.
        return new String(chars).intern();
    }

    /**
     * The result is in degrees, not meters: points (0, 0) and (0.03, 0.04) give 0.07. Only
     * removeClose uses it.
     */
    private static double manhattanDistance(final Location loc1, final Location loc2)
    {
        final double latDiff = loc1.getLatitude() - loc2.getLatitude();
        final double lngDiff = loc1.getLongitude() - loc2.getLongitude();

        return Math.abs(latDiff) + Math.abs(lngDiff);
    }

    /**
     * Estimates the speed from the recent location history.
     * 
     * @param loc
     *            estimated location
     * @param cellCache
     *            cell cache
     * @return speed
     */
    private double estimateSpeed(final CellRecord loc, final DualLocationCache cellCache)
    {
        // Holds the new fix followed by at most four records from the cache history.
        final List<CellRecord> locs = new ArrayList<CellRecord>(5);

        locs.add(loc);

        for (final CellRecord aloc : cellCache.getHistory()) {
            locs.add(aloc);

            if (locs.size() >= 5)
                break;
        }

        // With fewer than three points there are too few speed samples, so no speed is reported.
        if (locs.size() < 3)
            return 0.0;

        // The span from the new fix to the last gathered record must be at most 25000 ms, the unit
        // elapsedSince uses for the other limits here.
        if (locs.get(0).getAge().elapsedSince(locs.get(locs.size() - 1).getAge()) > 25000)
            return 0.0;

        // Compute speed between location pairs, cap each value and take the median
        final List<Double> speedVals = new ArrayList<Double>(locs.size());
        for (int i = 0; i < locs.size() - 1; i++) {
            // Equal timestamps would make the divisor zero, so such pairs give no sample.
            if (locs.get(i).getAge().equals(locs.get(i + 1).getAge()))
                continue;
            
            // Distance divided by elapsed milliseconds over 1000 gives meters per second.
            double instantSpeed = GeoUtils.distance(locs.get(i), locs.get(i + 1))
                    / (locs.get(i).getAge().elapsedSince(locs.get(i + 1).getAge()) / 1000.0);

            // Each sample is capped at 41.67 m/s, which is 150 km/h, so one jumpy pair can't
            // dominate.
            if (instantSpeed > 41.66666666666667)
                instantSpeed = 41.66666666666667;

            speedVals.add(instantSpeed);
        }

        if (speedVals.isEmpty())
            return 0.0;

        Collections.sort(speedVals);

        // Index (n - 1) / 2 takes the lower median: with four samples it picks index 1.
        double speed = speedVals.get((speedVals.size() - 1) / 2);

        // Compute speed between 1st and last fix
        final double avgSpeedFromEndPoints = GeoUtils.distance(locs.get(0), locs.get(locs
                .size() - 1))
                / (locs.get(0).getAge().elapsedSince(locs.get(locs.size() - 1).getAge()) / 1000.0);

        // Take average of two speeds
        speed += avgSpeedFromEndPoints;
        // Worked example: a median of 10 and an end-to-end speed of 8 average to 9, and dividing
        // by 1.8 gives 5.
        speed /= 2;

        // Normalize
        speed /= 1.8;

        // Exponential average with last 2nd computed speed
        speed *= 0.88;
        // Blends in the speed stored on the first history record: 0.88 * 5 + 0.12 * 10 = 5.6 when
        // that record has 10.
        speed += (1.0 - 0.88) * locs.get(1).getSpeed();

        int nLiquid = 0;
        double liquidSumDist = 0.0;
        double safeLiquidGroups = 0.0;
        
        // Each group is scanned twice. The first pass gathers RSSI statistics over readings up to
        // 11000 ms older than the fix. The second counts readings up to 21000 ms old. Both passes
        // stop at the first reading that fails a check.
        for (final Group<ScannedAp> gr : groupList) {
            // Stop at the first AP without RSSI or whose timestamp is too far from the estimate
            int nNonZeroRSSI = 0;
            double grLiquidRssiSqSum = 0.0;
            double grLiquidRssiSum = 0.0;
            
            for (int k = 0; k < gr.size(); k++) {
                if (gr.get(k).getRssi() == 0)
                    break;
                if (gr.get(k).getRssi() == 0)
                    break;
                if (locs.get(0).getAge().elapsedSince(gr.get(k).getAge()) > 11000L)
                    break;

                nNonZeroRSSI++;

                final int rssi = gr.get(k).getRssi();
                grLiquidRssiSqSum += (double) (rssi * rssi);
                grLiquidRssiSum += ((double) rssi);
            }
            
            if (nNonZeroRSSI != 0) {
                // This is the population standard deviation times the reading count. For RSSIs -60
                // and -70, the mean square is 4250 and the squared mean is 4225, so the deviation
                // is 5 and the group adds 10.
                safeLiquidGroups += Math.sqrt(grLiquidRssiSqSum / nNonZeroRSSI - grLiquidRssiSum * grLiquidRssiSum 
                                               / nNonZeroRSSI / nNonZeroRSSI) * nNonZeroRSSI;
            }
            
            // nLiquid is later used as the divisor that turns safeLiquidGroups into a weighted
            // mean deviation.
            nLiquid += nNonZeroRSSI;
                
            for (int k = 0; k < gr.size(); k++) {
                if (gr.get(k).getRssi() == 0)
                    break;
                if (gr.get(k).getRssi() == 0)
                    break;
                if (locs.get(0).getAge().elapsedSince(gr.get(k).getAge()) > 21000L)
                    break;

                // liquidSumDist is a count of recent readings, not a distance.
                liquidSumDist += 1.0;
            }
        }
        
        double speedHighCutoff = 41.66666666666667;
        // These checks run only when at least four readings passed the 11000 ms test.
        if (!groupList.isEmpty() && nLiquid >= 4) {
            // This is the mean number of readings per group that are at most 21000 ms old.
            final double avgAgeDiff = liquidSumDist / groupList.groupCount();
            // The speed is zeroed when RSSIs vary by less than 2 on average, weighted by reading
            // count.
            if (safeLiquidGroups / nLiquid < 2.0)
                return 0.0;
            if (avgAgeDiff > 8.0)
                return 0.0;
            // Between 7.5 and 8 recent readings per group, the speed is still reported but capped
            // at 2.0 instead of 41.67.
            if (avgAgeDiff > 7.5)
                speedHighCutoff = 2.0;
        }

        if (speed > speedHighCutoff)
            speed = speedHighCutoff;

        // The exponential blend can go negative if the stored previous speed is negative, so the
        // result is floored at zero.
        if (speed < 0.0)
            speed = 0.0;
        
        return speed;
    }

    /**
     * Computes the horizontal position error estimate. It uses a linear regression model based on
     * the distance factor of the closest AP, the inverse of the number of APs, the spatial variance
     * between AP locations and the strongest signal.
     * 
     * @param signals
     *            scanned signals
     * @param apSignals
     *            AP signals matching the scanned signals
     * @return the horizontal position error
     */
    private static int computeHpe(final ArrayList<ScannedAp> signals,
            final ArrayList<ApSignal> apSignals, final DualLocationCache cellCache,
            final AgeMeter ageMeter)
    {
        // Callers must pass non-empty lists that trimToMatch has already paired element by
        // element.
        assert !apSignals.isEmpty();
        assert CellListUtils.countMismatches(signals, apSignals, Keyed.COMPARATOR) == 0;

        // minDistance becomes the smallest uncertainty over all AP signals, and maxRSSI the
        // strongest scanned RSSI.
        double minDistance = apSignals.get(0).getUncertainty();
        int maxRSSI = signals.get(0).getRssi();

        double latSum = 0.0;
        double lngSum = 0.0;
        double latSqSum = 0.0;
        double lngSqSum = 0.0;
        for (final ApSignal apSignal : apSignals) {
            final double d = apSignal.getUncertainty();
            if (d < minDistance)
                minDistance = apSignal.getUncertainty();

            latSum += apSignal.getLatitude();
            lngSum += apSignal.getLongitude();
            latSqSum += apSignal.getLatitude() * apSignal.getLatitude();
            lngSqSum += apSignal.getLongitude() * apSignal.getLongitude();
        }
        // lat and lng are \in [-90,90] and [-180,180] respectively
        // hence the variances are bounded in [0,8100] and [0,32400] respectively

        for (final ScannedAp scan : signals)
            if (scan.getRssi() > maxRSSI)
                maxRSSI = scan.getRssi();

        final double numAPs = apSignals.size();

        // Sum of the latitude and longitude variances, each computed as mean of squares minus
        // squared mean. Two APs at latitudes 0 and 0.002 with equal longitude give 2e-6 - 1e-6 =
        // 1e-6.
        final double spatialVariance = latSqSum / numAPs - latSum * latSum / (numAPs * numAPs)
                + lngSqSum / numAPs - lngSum * lngSum / (numAPs * numAPs);

        double hpe = 0.0;

        // A cached location no older than 20000 ms selects the first model. Otherwise, or if that
        // model yields exactly 0, a model is chosen by AP count.
        if (cellCache.getRecentLocation(ageMeter, 20000L) != null) {

            // Regression model Coefficient
            final double C = 47.0;
            // Standardized distance to nearest AP coefficient
            final double A1 = 0.5;
            // Standardized inverse number of APs coefficient
            final double A2 = 0.3;
            // Standardized AP spatial variance coefficient
            final double A3 = 0.25;
            // signal strength coefficient
            final double A4 = 0.2;
    
            // The power term maps uncertainty onto a scale from 1 to 11. At 1/6 the exponent is
            // about 0 and the term is 1; at 0.5 the exponent is about 1 and the term is 11. The
            // RSSI term is zero at -75 dBm.
            hpe = C * (A1 * (Math.pow(11, (minDistance - 0.16667) / 0.3334) - 4.7) / 3.15
                    + A2 * (Math.sqrt(1.0 / numAPs) - 0.45) / 0.18
                    + A3 * (1e7 * spatialVariance - 2.7) / 5.0
                    + A4 * (-maxRSSI - 75) / 7.0) / 1.25 + 118;
        }

        if (hpe == 0.0) {
            if (numAPs == 1) {
                // Regression model Coefficient
                final double C = 150.0;
                // Standardized distance to nearest AP coefficient
                final double A1 = 0.35;
                // signal strength coefficient
                final double A4 = 0.15;
                // Regression model offset
                final double QB = 230.0;
                final double QA = 0.1862;
    
                // A single AP has no spatial spread, so this model has no variance or AP-count
                // terms.
                hpe = C * (A1 * (Math.pow(11, (minDistance - 0.16667) / 0.3334) - 6.5) / 2.69 + QA
                        + A4 * (-maxRSSI - 80) / 8.17) / 0.65 + QB;
            }
            else if (numAPs == 2) {
                // Regression model Coefficient
                final double C = 150.0;
                // Standardized distance to nearest AP coefficient
                final double A1 = 0.35;
                // Standardized AP spatial variance coefficient
                final double A3 = 0.4;
                // signal strength coefficient
                final double A4 = 0.15;
                // Regression model offset
                final double QB = 230.0;
                final double QA = -0.1168;
    
                hpe = C * (A1 * (Math.pow(11, (minDistance - 0.16667) / 0.3334) - 6.5) / 2.69 + QA
                        + A3 * (1e6 * spatialVariance - 1.3) / 3.7
                        + A4 * (-maxRSSI - 80) / 8.17) / 1.05 + QB;
            }
            else {
                // Regression model Coefficient
                final double C = 42.4;
                // Standardized distance to nearest AP coefficient
                final double A1 = 0.59;
                // Standardized inverse number of APs coefficient
                final double A2 = 0.2;
                // Standardized AP spatial variance coefficient
                final double A3 = 0.17;
                // signal strength coefficient
                final double A4 = 0.15;
                // Regression model offset
                final double QB = 68.0;
    
                // Three or more APs without a recent location use all four terms, each centered
                // and scaled differently from the first model.
                hpe = C * ((spatialVariance * 1e7 - 2.0) * A3 / 5.0
                        + (A1 * (Math.pow(11, (minDistance - 0.16667) / 0.3334) - 3.9) / 2.0
                        + A2 * (Math.sqrt(1.0 / numAPs) - 0.32) / 0.12)
                        + A4 * (-maxRSSI - 75) / 10.0) / 1.11 + QB;
            }
        }

        // Horizontal position error
        if (hpe < 10.0)
            hpe = 10.0;
        // The error is clamped to 10..450 and then truncated toward zero, so 37.9 becomes 37.
        if (hpe > 450.0)
            hpe = 450.0;

        return (int) hpe;
    }

    /**
     * Removes all locations that have no other location closer than the threshold by
     * Manhattan distance.
     * 
     * @param locations
     *            Of type Location
     * @param threshold
     *            distance in degrees latitude and longitude.
     */
    private static void removeClose(final ArrayList<? extends Location> locations,
                                    final double threshold)
    {
        // Distance here is symmetric and a removed point had no neighbour, so removing it never
        // takes a neighbour away from another point. The result therefore does not depend on scan
        // order. A list of one is always emptied.
        int i = 0;
        while (i < locations.size()) {
            final Location loc1 = locations.get(i);
            boolean hasNeighbour = false;
            for (int n = 0; n < locations.size(); n++) {
                if (i == n)
                    continue;

                final double dist = manhattanDistance(loc1,locations.get(n));

                if (dist < threshold) {
                    hasNeighbour = true;
                    break;
                }
            }

            // i stays put after a removal because the next element shifts into slot i.
            if (hasNeighbour)
                i++;
            else
                locations.remove(i);
        }
    }

    private void removeStale(final ArrayList<ScannedAp> signals, final AgeMeter ageMeter,
            final long maxAgeInMs)
    {
        // The iterator allows removing elements while looping without skipping any.
        final Iterator<ScannedAp> iter = signals.iterator();
        while (iter.hasNext()) {
            final ScannedAp signal = iter.next();
            
            // Only scans older than maxAgeInMs are removed; a scan exactly at the limit is kept.
            if (ageMeter.elapsedSince(signal.getAge()) > maxAgeInMs) {
                if (logger.isEnabled(LogLevel.DEBUG))
                    logger.debug(MESSAGES[0] + signal);
                iter.remove();
            }
        }
    }

    private void filterSignals(final ArrayList<ApSignal> signals,
            final DualLocationCache cellCache, final AgeMeter ageMeter)
    {
        // The last location is used as the reference only when the cache also holds a location no
        // older than 20000 ms.
        final CellRecord lastLocation = cellCache.getLastLocation();
        Location loc = null;
        if (lastLocation != null && cellCache.getRecentLocation(ageMeter, 20000L) != null)
            loc = lastLocation;

        if (loc == null) {
            // Without a recent reference, one is derived from the signals themselves, with a
            // separate rule for each count.
            if (signals.size() >= 3) {
                // remove signals that have no close neighbour
                removeClose(signals, 0.05);

                // use the median latitude and the median longitude of the remaining signals
                final int size = signals.size();
                // After removeClose every survivor has a neighbour, so exactly one survivor is
                // impossible.
                assert size != 1;
                if (size > 1) {
                    @SuppressWarnings("unchecked")
                    final ArrayList<ApSignal> lats = (ArrayList<ApSignal>) signals.clone();
                    @SuppressWarnings("unchecked")
                    final ArrayList<ApSignal> lngs = (ArrayList<ApSignal>) signals.clone();

                    Collections.sort(lats, Location.LATITUDE_COMPARATOR);
                    Collections.sort(lngs, Location.LONGITUDE_COMPARATOR);

                    // The median latitude and median longitude are picked independently, so the
                    // reference may match no single AP. With size 4 both use index 1.
                    final int median = (size - 1) / 2;
                    loc = new Location(lats.get(median).getLatitude(), lngs.get(median)
                            .getLongitude());
                }
                else {
                    assert size == 0;
                    
                    logger.debug(MESSAGES[6]);
                    signals.clear();
                    return;
                }
            }
            else if (signals.size() == 2) {
                final Location loc1 = signals.get(0);
                final Location loc2 = signals.get(1);

                // use 300 meters as threshold
                final double dist = GeoUtils.distance(loc1, loc2);
                // Two APs within 300 m give the first AP's position. If they are farther apart,
                // any last location is used even if it is stale. If there is none, the signals are
                // dropped.
                if (dist < 3e2)
                    loc = new Location(loc1.getLatitude(), loc1.getLongitude());
                else if (lastLocation != null)
                    loc = lastLocation;
                else {
                    logger.debug(MESSAGES[6]);
                    signals.clear();
                    return;
                }
            }
            else if (signals.size() == 1) {
                // One AP prefers any last location, even a stale one, over its own position.
                if (lastLocation != null)
                    loc = lastLocation;
                else {
                    final Location loc1 = signals.get(0);

                    loc = new Location(loc1.getLatitude(), loc1.getLongitude());
                }
            }
            else {
                assert signals.isEmpty();
                logger.debug(MESSAGES[5]);
                return;
            }
        }

        // Keep the signals within a growing distance band around the reference location,
        // selecting them from a copy of the original signals
        final double[] dists = new double[signals.size()];
        for (int i = 0; i < dists.length; i++)
            dists[i] = GeoUtils.distance(loc, signals.get(i));
        @SuppressWarnings("unchecked")
        final ArrayList<ApSignal> doubleCheckSignals = (ArrayList<ApSignal>) signals.clone();

        signals.clear();

        long age = 0;
        if (lastLocation != null)
            age = ageMeter.elapsedSince(lastLocation.getAge());

        // Each second of age up to 20000 ms widens every band by 10 m. An age of 5000 ms adds 50,
        // so the first band ends at 125. With no last location the age stays 0.
        final double ageTerm = age <= 20000L ? ((double) age / 1000.0) * 10.0 : 0.0;
        int baseThreshold = 75;
        double minDist = -1.0;

        // The bands are [-1, 75 + t), [75 + t, 150 + t) and [150 + t, 300 + t), so no signal is
        // added twice. Widening stops once three or more signals are kept or all are in. Signals
        // at 300 + t or farther are always dropped.
        for (int k = 0; k < 3; k++) {
            final double threshold = baseThreshold + ageTerm;
            for (int j = 0; j < dists.length; j++)
                if (dists[j] >= minDist && dists[j] < threshold)
                    signals.add(doubleCheckSignals.get(j));
            
            if (signals.size() >= 3)
                break;
            
            if (signals.size() == dists.length)
                break;

            baseThreshold *= 2;
            minDist = threshold;
        }

        // restore the natural order of the signals
        Collections.sort(signals);

        if (signals.isEmpty())
            logger.debug(MESSAGES[6]);
    }

    /**
     * Removes all scanned signals whose AP is not present in apSignals, and vice versa, so that
     * both sorted lists end up matching element by element.
     * 
     * @param signals
     *            Of type <code>ArrayList<ScannedAp></code>
     * @param apSignals
     *            Of type <code>ArrayList<ApSignal></code>
     */
    private static void trimToMatch(final ArrayList<ScannedAp> signals,
            final ArrayList<ApSignal> apSignals)
    {
        final IntersectionVisitor visitor = new IntersectionVisitor(signals, apSignals);
        CellListUtils.removeDuplicates(signals, apSignals, visitor, Keyed.COMPARATOR);

        // Scan entries at or past visitor.index are dropped from the end of the list.
        while (signals.size() > visitor.index)
            signals.remove(signals.size() - 1);

        // The AP list is cut to the same length, which the assertion below checks.
        while (apSignals.size() > visitor.index)
            apSignals.remove(apSignals.size() - 1);

        assert signals.size() == apSignals.size();
    }

    private CellRecord estimateLocation(final ArrayList<ScannedAp> signals, final ArrayList<ApSignal> apSignals,
            final DualLocationCache cellCache, final AgeMeter ageMeter)
    {
        // A last location is only used as a fallback or for speed when a cached fix is no older
        // than 20000 ms.
        final CellRecord recentLocation = cellCache.getRecentLocation(ageMeter, 20000L);
        CellRecord lastKnownLocation = null;
        if (recentLocation!=null)
            lastKnownLocation=cellCache.getLastLocation();

        CellRecord location;
        
        if (!apSignals.isEmpty()) {
            // Compute weights
            double totalWeight = 0.0;
            final double[] weights = new double[apSignals.size()];
            for (int i = 0, size = apSignals.size(); i < size; i++) {
                // Entries are paired by index, which relies on calculateLocation having called
                // trimToMatch just before.
                final ScannedAp signal = signals.get(i);
                final ApSignal apSignal = apSignals.get(i);

                assert apSignal.getKey().equals(signal.getKey());

                // Apply approximations
                double dbm = signal.getRssi();
                
                // step 1: make sure that ghosts are at -90 dBm
                if (dbm >= -20.0) {
                    dbm = -90.0;
                    
                    logger.warn(signal + MESSAGES[4]);
                }
                
                // step 2: extend to smoothed group average, if appropriate
                
                final double speed = lastKnownLocation != null ? lastKnownLocation.getSpeed() : 0.0;

                // Above this stored speed the raw reading is used alone, without group smoothing.
                if (speed < 16.095284081764046)
                {
                    final List<ScannedAp> detectedGroup =
                        groupList.findGroup(signal);
                    assert detectedGroup != null;

                    int numAps = 1;
                    double rssiSum = dbm;

                    // Up to four further group entries with non-zero RSSI are averaged with the
                    // current value. Starting from -70, group readings -72, -74 and 0 give (-70 -
                    // 72 - 74) / 3 = -72.
                    for (int j = 1; j < detectedGroup.size(); j++) {
                        if (j >= 5)
                            break;

                        final int groupRssi = detectedGroup.get(j).getRssi();
                        if (groupRssi != 0) {
                            rssiSum += (double) groupRssi;
                            numAps++;
                        }
                    }

                    dbm = rssiSum / (double) numAps;
                }

                // sanity check
                double uncertainty = apSignal.getUncertainty();
                // Uncertainty is clamped into [1/6, 0.5], the range the HPE power term is scaled
                // for.
                if (uncertainty > 0.5) {
                    if (logger.isEnabled(LogLevel.DEBUG))
                        logger.debug(apSignal
                                + MESSAGES[2]);
                    uncertainty = 0.5;
                }
                else if (uncertainty < 1.0 / 6.0) {
                    if (logger.isEnabled(LogLevel.DEBUG))
                        logger.debug(apSignal
                                + MESSAGES[2]);
                    uncertainty = 1.0 / 6.0;
                }

                double weight = apSignal.getWeight();
                // Weights map onto 0.001..1 on a log scale between 18 and 49. For example, 30
                // gives log10(30/18) / log10(49/18) = 0.51, then 0.51 * 0.999 + 0.001 = about
                // 0.511.
                if (weight < 18.0) {
                    if (logger.isEnabled(LogLevel.DEBUG))
                        logger.debug(apSignal + MESSAGES[1]);
                    weight = 0.001;
                }
                else if (weight > 49.0) {
                    if (logger.isEnabled(LogLevel.DEBUG))
                        logger.debug(apSignal + MESSAGES[1]);
                    weight = 1;
                }
                else {
                    // (top, low) = (49, 18)
                    weight = (Math.log10(weight) - Math.log10(18.0)) * 0.999
                            / (Math.log10(49.0) - Math.log10(18.0)) + 0.001;
                }

                // dBm is converted to linear power and raised to the uncertainty. -70 dBm gives
                // 1e-7, which becomes about 3.2e-4 at uncertainty 0.5. A larger exponent makes
                // weak signals lose weight faster.
                weight *= Math.pow(Math.pow(10.0, dbm / 10.0),uncertainty);

                weights[i] = weight;
                totalWeight += weight;
            }

            // Compute location
            double latitude = 0.0;
            double longitude = 0.0;
            for (int i = 0, size = apSignals.size(); i < size; i++) {
                // Every weight is positive, so the normalized weights sum to 1 and the result is a
                // weighted centroid.
                final double w = weights[i] / totalWeight;
                final ApSignal apSignal = apSignals.get(i);
                latitude += w * apSignal.getLatitude();
                longitude += w * apSignal.getLongitude();
            }

            // Compute HPE
            final int hpe = computeHpe(signals, apSignals, cellCache, ageMeter);
            
            location = new CellRecord();
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setHPE(hpe);
            location.setNAP(apSignals.size());
            location.setAge(ageMeter);

            if (logger.isEnabled(LogLevel.DEBUG))
                logger.debug(MESSAGES[3] + location);
        }
        else if (lastKnownLocation != null) {
            // No signals left. Use the last computed location.
            location = lastKnownLocation.clone();

            // Increase hpe to account for movement.
            CellRecord location2 = location;
            // The HPE grows by 0.004 per millisecond of age, which is 4 m per second, capped at
            // 450. An HPE of 100 that is 10000 ms old becomes 140.
            location2.setHPE(Math.min((int) (location.getHPE()
                    + 0.004 * ageMeter.elapsedSince(location.getAge())), 450));

            // No SV's for latest computed location
            location2.setNAP(0);
            location2.setSatellites(0);
            // The clone takes the age of the recent cached record, not the current time.
            location2.setAge(recentLocation.getAge());
        }
        else
            location = null;

        return location;
    }


    /**
     * Computes a bearing using the last several successive fixes.
     * 
     * @param loc
     *            estimated location
     * @param cellCache
     *            cell cache
     * @return bearing
     */
    double estimateBearing(final CellRecord loc, final DualLocationCache cellCache)
    {
        final List<CellRecord> locs;
        final List<Double> bearings;

        // A fix at exactly (0, 0) is treated as having no position.
        if (loc.getLatitude() == 0.0 && loc.getLongitude() == 0.0)
            return 0.0;

        // Holds the new fix plus up to twenty history records.
        locs = new ArrayList<CellRecord>(21);
        
        locs.add(loc);

        for (final CellRecord aloc : cellCache.getHistory()) {
            locs.add(aloc);

            if (locs.size() >= 21) {
                break;
            }
        }

        if (locs.size() < 3) {
            return 0.0;
        }

        // The gathered history must span at most 41000 ms from the new fix.
        if (loc.getAge().elapsedSince(locs.get(locs.size() - 1).getAge()) > 41000L) {
            return 0.0;
        }

        // Check that speeds are not zero
        if (locs.get(0).getSpeed() == 0.0 || locs.get(1).getSpeed() == 0.0
                || locs.get(2).getSpeed() == 0.0 || locs.size() > 3 && locs.get(3).getSpeed() == 0.0) {
            
            final CellRecord lastLocation = cellCache.getPreviousLocation();

            if (lastLocation != null) {
                // No speed, use last computed bearing
                return lastLocation.getBearing();
            }

            return 0.0;
        }

        // Compute the bearing of the previous locs
        bearings = new ArrayList<Double>(locs.size());
        // Each bearing uses the initial-bearing formula from an older record to the new fix, in
        // radians within [-π, π]. The constant is π/180.
        for (int i = 0; i < locs.size() - 1; i++) {
            final double lng0 = loc.getLongitude() * 0.017453292519943278;
            final double lng1 = locs.get(i + 1).getLongitude() * 0.017453292519943278;
            final double lat0 = loc.getLatitude() * 0.017453292519943278;
            final double lat1 = locs.get(i + 1).getLatitude() * 0.017453292519943278;

            final double bearing = Math.atan2(Math.sin(lng0 - lng1) * Math.cos(lat0), Math.cos(
                    lat1) * Math.sin(lat0) - Math.sin(lat1) * Math.cos(lat0) * Math.cos(lng0 - lng1));
            bearings.add(bearing);
        }

        if (bearings.isEmpty()) {
            return 0.0;
        }

        int countNegatives = 0;
        for (int i = 0; i < bearings.size(); i++) {
            // This counts bearings pointing more than 90 degrees from north, that is, into the
            // southern half.
            if (bearings.get(i) > 1.570796326794895 || bearings.get(i) < -1.570796326794895) {
                countNegatives++;
            }
        }

        // continuity examination
        if (countNegatives > bearings.size() / 2) {
            // If most bearings point south, negative ones are shifted by 2π so values near ±π sit
            // together. For example, 3.1 and -3.1 become 3.1 and 3.18.
            for (int i = 0; i < bearings.size(); i++) {

                if (bearings.get(i) < 0.0) {
                    bearings.set(i, bearings.get(i) + 6.28318530717958);
                }
            }
        }

        double avg = 0.0;
        double avg_sq = 0.0;
        for (int i = 0; i < bearings.size(); i++) {
            avg += bearings.get(i);
            avg_sq += bearings.get(i) * bearings.get(i);
        }
        avg = avg / bearings.size();

        // precision check
        final double precision = avg_sq / bearings.size() - avg * avg;

        // Use different bearing smoothing depending on accuracy
        int bearingBatch = 21;
        if (precision > 2.8) {
            bearingBatch = 2;
        }
        else if (precision > 2.5) {
            bearingBatch = 3;
        }
        else if (precision > 2.3) {
            bearingBatch = 5;
        }

        // Ensure bounds
        if (bearingBatch > bearings.size()) {
            bearingBatch = bearings.size();
        }

        // Only the first bearingBatch entries are sorted, and the element at bearingBatch / 2 is
        // taken. For an even batch that is the upper middle.
        Collections.sort(bearings.subList(0, bearingBatch));
        double bearingDegrees = bearings.get(bearingBatch / 2) * 57.29577951308238;
        if (bearingDegrees < 0) {
            // A negative angle is moved into the positive range by adding 360.01, so -90 becomes
            // 270.01.
            bearingDegrees += 360.01;
        }

        return bearingDegrees;
    }

    public Pair<WPSReturnCode, CellRecord> calculateLocation(final ArrayList<ScannedAp> signals,
            final ArrayList<ApSignal> apSignals, final DualLocationCache cellCache, 
            final AgeMeter ageMeter)
    {
        assert apSignals.size() <= signals.size();
        boolean isSignalsEmpty = false;
        if(signals.isEmpty())
        	isSignalsEmpty=true;
        // Both lists are shallow copies: the caller's lists keep their order and length, but the
        // elements are shared.
        @SuppressWarnings("unchecked")
        final ArrayList<ScannedAp> sortedSignals = (ArrayList<ScannedAp>) signals.clone();
        @SuppressWarnings("unchecked")
        final ArrayList<ApSignal> sapSignal = (ArrayList<ApSignal>) apSignals.clone();

        // Sort everything. This shows up extensively through out the code
        Collections.sort(sortedSignals);
        Collections.sort(sapSignal);

        // merge into the groups of detected signals
        groupList.merge(sortedSignals);
        if (logger.isEnabled(LogLevel.TRACE))
            logger.trace(groupList.toString());

        // remove stale signals from the copied signal vector
        removeStale(sortedSignals, ageMeter, 5000L);

        // The first trim limits filterSignals to APs that were scanned recently.
        trimToMatch(sortedSignals, sapSignal);

        filterSignals(sapSignal, cellCache, ageMeter);

        // filterSignals may drop AP signals, so a second trim restores the index pairing
        // estimateLocation needs.
        trimToMatch(sortedSignals, sapSignal);

        // Estimate the location
        final CellRecord loc = estimateLocation(sortedSignals, sapSignal, cellCache, ageMeter);

        Pair<WPSReturnCode, CellRecord> res;

        if (loc != null) {
            // When no AP signals remained, the cloned fallback keeps its cached speed and bearing.
            if (!sapSignal.isEmpty()) {
                // Estimate the speed heading
                final double speed = estimateSpeed(loc, cellCache);
                // Speed is set before estimateBearing runs, so that method's zero-speed check sees
                // the new value on the fix.
                if (speed != 0.0)
                    loc.setSpeed(speed);

                final double bearing = estimateBearing(loc, cellCache);
                if (bearing != 0.0)
                	loc.setBearing(bearing);

            }
               res = Pair.of( WPSReturnCode.WPS_OK, loc);
        }
        else
        	if(isSignalsEmpty)
        		res = Pair.of( WPSReturnCode.WPS_ERROR_NO_WIFI_IN_RANGE,null);
        	else
        		res = Pair.of(
                    WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED,null);
        
        return res;
    }
}

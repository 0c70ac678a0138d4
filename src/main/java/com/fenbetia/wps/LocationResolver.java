/*
 * Turns a CellKey scan into a CellRecord result. The session gathers ScanRecords and the
 * lowest-ordered GPS fix is chosen; the calculator combines both with the key's AP list and the
 * starting location. The returned record is then patched in place: it gains a timestamp derived
 * from its age when it has none, and its speed is rescaled. A no-Wi-Fi-in-range result is
 * downgraded when the key holds cells. The remaining methods forward configuration to the session
 * and the Wi-Fi-need query to the calculator.
 */
package com.fenbetia.wps;

import com.fenbetia.AgeMeter;
import com.fenbetia.LocationResult;
import com.fenbetia.LocationUtilities;
import com.fenbetia.Logger2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Given a starting location and a scan, collects records through the session
 * and returns the location computed by the location calculator.
 */
final class LocationResolver {
    private static final String logMessage;
    private static final boolean assertionsOff;
    private final Logger2 logger;
    private final Calculator locationCalculator;
    /**
     * Holds authentication, URLs and config; reset and the setters below only forward to it.
     */
    private final Session session;

    // Decodes the log message.
    static {
        int index = 0;
        char[] chars = "".toCharArray();
        int length = chars.length;
        if (length <= 1 || length > index) {
            for (;;) {
                int position = index;
                char[] buffer = chars;

                while (true) {
                    char current = buffer[index];
                    int key;
                    switch (position % 5) {
                    case 0:
                        key = 123;
                        break;
                    case 1:
                        key = 14;
                        break;
                    case 2:
                        key = 44;
                        break;
                    case 3:
                        key = 107;
                        break;
                    default:
                        key = 109;
                        break;
                    }

                    buffer[index] = (char) (current ^ key);
                    index = position + 1;
                    if (length != 0) {
                        break;
                    }

                    buffer = chars;
                    position = index;
                    index = length;
                }

                if (length <= index) {
                    break;
                }
            }
        }

        logMessage = new String(chars).intern();
        assertionsOff = !LocationResolver.class.desiredAssertionStatus();
    }

    LocationResolver(WPSAuthentication authentication, List<String> urls,
            Config config) {
        logger = Logger2.forClass(LocationResolver.class);
        locationCalculator = Calculator.newInstance();
        session = new Session(authentication, urls, config);
    }

    LocationResult<WPSReturnCode, CellRecord> getLocation(Location location,
            CellKey key) {
        // Filled by session.collect. It stays empty when Wi-Fi is off and Location.debugLevel is
        // 0, so in that case the calculator sees no scan records.
        ArrayList<ScanRecord> scans = new ArrayList<>();

        if (!session.isWifiEnabled()) {
            logger.debug(logMessage);
            if (Location.debugLevel != 0) {
                session.collect(key, scans);
            }
        } else {
            session.collect(key, scans);
        }

        CellRecord gpsLocation;

        // Picks the smallest GPS location under LocationUtilities.COMPARATOR; when the key has no
        // GPS locations, null is passed on instead.
        if (!key.getGpsLocations().isEmpty()) {
            gpsLocation = Collections.min(key.getGpsLocations(),
                    LocationUtilities.COMPARATOR);
        } else {
            gpsLocation = null;
        }

        AgeMeter ageMeter = AgeMeter.getInstance();
        // Read before the calculation, so a back-dated timestamp is measured from the moment this
        // request started.
        long systemTime = System.currentTimeMillis();
        LocationResult result = this.locationCalculator.calculateLocation(
                location, key.getAPs(), scans, gpsLocation, ageMeter);

        if (result.second != null) {
            CellRecord calculatedLocation = (CellRecord) result.second;

            // A record without a time must carry an age. Its time becomes systemTime minus that
            // age in milliseconds; for example, 1,000,000 minus 5,000 gives 995,000.
            if (!calculatedLocation.hasTime()) {
                if ((!assertionsOff) &&
                        (((CellRecord) result.second).getAge() == null)) {
                    throw new AssertionError();
                }
                calculatedLocation.setTime(systemTime -
                        ageMeter
                        .toMillis(calculatedLocation.getAge()));
            }

            if (calculatedLocation.hasSpeed()) {
                // Multiplies by 3600 / 1000 = 3.6, so a speed of 10.0 becomes 36.0.
                calculatedLocation
                        .setSpeed(calculatedLocation.getSpeed() * 3600.0D /
                                1000.0D);
            }
        }

        // When the key holds cells, a no-Wi-Fi-in-range error is replaced by a
        // cannot-be-determined error with no record.
        if ((result.first == WPSReturnCode.WPS_ERROR_NO_WIFI_IN_RANGE) &&
                (!key.getCells().isEmpty())) {
            result = LocationResult.of(
                    WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED,
                    null);
        }

        return result;
    }

    void reset() {
        session.reset();
    }

    void setAuthentication(WPSAuthentication authentication) {
        session.setAuthentication(authentication);
    }

    void setConfig(Config config) {
        session.setConfig(config);
    }

    void setUrls(List<String> urls) {
        session.setUrls(urls);
    }

    boolean isWifiNeeded(long minTime) {
        return this.locationCalculator.isWifiNeeded(minTime);
    }

    boolean isWifiEnabled() {
        return session.isWifiEnabled();
    }
}

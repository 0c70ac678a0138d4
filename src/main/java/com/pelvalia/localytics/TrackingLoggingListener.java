/*
 * Tags a start-tracking event when a target is tracked for the first time, or more than 5000 ms
 * after its last tracked or lost callback.
 */
package com.pelvalia.localytics;

import com.pelvalia.tracking.TrackingManager;

import java.util.HashMap;
import java.util.Map;

public class TrackingLoggingListener implements TrackingManager.TrackingListener {

    /**
     * Per target id, the time of its last tracked or lost callback in ms.
     */
    private Map<String, Long> lastTrackedTime = new HashMap<String, Long>();
    private final static int RETRACK_TIMEOUT = 5000;

    @Override
    public void targetLoaded(String targetLayarId) {
    }

    @Override
    public void targetUnloaded(String targetLayarId) {
    }

    @Override
    public void targetsCleared() {
        lastTrackedTime.clear();
    }

    @Override
    public void targetLost(String targetLayarId) {
        lastTrackedTime.put(targetLayarId, System.currentTimeMillis());
    }

    @Override
    public void targetTracked(String targetLayarId) {
        long timeStamp = System.currentTimeMillis();
        // An unknown target keeps 0, so its first tracked callback always tags.
        long lasted = 0;
        if (lastTrackedTime.containsKey(targetLayarId)) {
            lasted = lastTrackedTime.get(targetLayarId);
        }
        lastTrackedTime.put(targetLayarId, timeStamp);
        // Example: lost at 10000 and tracked at 12000 gives 12000 > 15000 false, so no event is
        // sent.
        if (timeStamp > lasted + RETRACK_TIMEOUT) {
            LocalyticsHelper.tagStartTrackingEvent(targetLayarId);
        }
    }
}

/*
 * Decides, one rendered frame at a time, when to send analytics events for shown POIs and for a
 * vision match, keeping all its state in static fields shared by every call. start clears the
 * timers and begins tracking. reset makes the next onRendering clear that state and park in
 * PENDING, where frames are skipped until start or reStart. Each POI is tagged once, on its first
 * frame more than 2000 ms after it was first seen rendered.
 */
package com.pelvalia.localytics;

import com.pelvalia.core.POIRenderer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RenderingLoggingHelper {
    private static final int TRACKING = 0;
    private static final int PENDING = 1;
    private static final int IGNORE = 2;

    /**
     * Starts as PENDING, so onRendering does nothing until start or reStart is called.
     */
    private static int states = PENDING;
    /**
     * Maps a POI id to the time it was first seen rendered, or to -1 once its event has been sent.
     */
    private static Map<String, Long> poiTimeMap = new HashMap<String, Long>();
    static long visionMatchTime;
    private static long timestamp;
    private static final String TAG = RenderingLoggingHelper.class.getSimpleName();
    private static final long REPORTING_DELAY = 2000;
    static boolean visionMatched = false;

    public static void reset() {
        states = IGNORE;
    }

    public static void start() {
        poiTimeMap.clear();
        states = TRACKING;
        visionMatched = false;
        visionMatchTime = -1;
    }
    public static void reStart() {
        states = TRACKING;
    }

    public static void onRendering(List<POIRenderer> renders, String targetLayarId, boolean visionSwitched) {
        switch (states) {
            case TRACKING:
                timestamp = System.currentTimeMillis();
                if (renders != null) {
                    for (POIRenderer render : renders) {
                        if (render.isRendered && render.poi != null) {
                            Long timeStamp = poiTimeMap.get(render.poi.id);
                            if (timeStamp == null) {
                                poiTimeMap.put(render.poi.id, timestamp);
                            } else if (timeStamp != -1) {
                                if ((timestamp - timeStamp) > REPORTING_DELAY) {
                                    LocalyticsHelper.tagShowAugmentEvent(render.poi, targetLayarId);
                                    poiTimeMap.put(render.poi.id, -1l);
                                }
                            }
                        }
                    }
                }

                // A switch restarts the vision timer, and the block below at once stores this
                // frame's time as its new start.
                if (visionSwitched) {
                    visionMatched = false;
                    visionMatchTime = -1;
                }
                if (!visionMatched) {
                    if (visionMatchTime == -1) {
                        visionMatchTime = timestamp;
                    } else if (timestamp - visionMatchTime > REPORTING_DELAY) {
                        LocalyticsHelper.tagVisionMathcEvent(targetLayarId);
                        visionMatched = true;
                        visionMatchTime = -1;
                    }
                }
                break;
            // IGNORE runs only for one frame before moving to PENDING, which has no case and so
            // skips later frames.
            case IGNORE:
                poiTimeMap.clear();
                visionMatched = false;
                visionMatchTime = -1;
                states = PENDING;
                break;
        }
    }
}

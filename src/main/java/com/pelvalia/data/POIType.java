/*
 * Integer codes for POI kinds; PoiAction.parse and PoiFactory branch on GEO and TRACKING.
 */
package com.pelvalia.data;

public interface POIType {
    /* POI TYPES */
    public static final int LAYER = 0;
    public static final int STREAM = 1;
    public static final int MESSAGE = 2;
    public static final int GEO = 3;
    public static final int TRACKING = 4;
}

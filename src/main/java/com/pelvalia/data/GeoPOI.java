/*
 * A POI at a latitude, longitude and altitude, marked by poiType 3. calcutePosition derives
 * distance, bearing and planar x/y from a device location, then a second distance to the position
 * moved by the transform's translate vector. The moved coordinates are computed on first use and
 * cached.
 */
package com.pelvalia.data;

import android.location.Location;

import com.pelvalia.util.Util;

public class GeoPOI extends POI {
    public float alt;
    public float latitude;
    public float longitude;
    /**
     * Negative infinity means not yet computed. The cache is never reset, so later changes to
     * latitude, longitude or transform are not picked up.
     */
    private float tLatitude = Float.NEGATIVE_INFINITY;
    private float tLongitude = Float.NEGATIVE_INFINITY;

    public GeoPOI() {
        this.poiType = 3;
    }

    /**
     * A null location is ignored. The bearing turns into radians so y is the north part and x the
     * east part: 100 m at bearing 90 gives x about 100 and y about 0. The shared outValues buffer
     * is overwritten by the second call.
     */
    public void calcutePosition(Location loc) {
        if (loc != null) {
            Location.distanceBetween(loc.getLatitude(), loc.getLongitude(), this.latitude, this.longitude, outValues);
            this.geodistance = (int) outValues[0];
            this.bearing = outValues[1];
            float rad = (float) ((this.bearing / 180.0d) * 3.141592653589793d);
            this.y = ((float) this.geodistance) * ((float) Math.cos(rad));
            this.x = ((float) this.geodistance) * ((float) Math.sin(rad));
            Location.distanceBetween(loc.getLatitude(), loc.getLongitude(), getTranslatedLatitude(), getTranslatedLongitude(), outValues);
            this.translatedGeodistance = (int) outValues[0];
        }
    }

    public float getTranslatedLatitude() {
        if (Float.isInfinite(this.tLatitude)) {
            // translateVector[1] moves the latitude and translateVector[0] the longitude. With no
            // transform or a zero component the original coordinate is kept.
            this.tLatitude = (this.transform == null || this.transform.translateVector[1] == 0.0f) ? this.latitude : Util.getDestinationLatitude(this.latitude, this.transform.translateVector[1]);
        }
        return this.tLatitude;
    }

    public float getTranslatedLongitude() {
        if (Float.isInfinite(this.tLongitude)) {
            this.tLongitude = (this.transform == null || this.transform.translateVector[0] == 0.0f) ? this.longitude : Util.getDestinationLongitude(this.latitude, this.longitude, this.transform.translateVector[0]);
        }
        return this.tLongitude;
    }

    @Override
    public int getIconType() {
        return this.iconType;
    }
}

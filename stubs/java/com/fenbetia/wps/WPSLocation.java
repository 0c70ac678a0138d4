/* Stand-in for the location SDK's location fix (outside code): the values SensorHelper reads. */
package com.fenbetia.wps;

public class WPSLocation {

    private final long time;
    private final double latitude;
    private final double longitude;
    private final double altitude;
    private final boolean hasAltitude;
    private final double hpe;
    private final double speed;
    private final double bearing;

    public WPSLocation(long time, double latitude, double longitude, boolean hasAltitude, double altitude,
            double hpe, double speed, double bearing) {
        this.time = time;
        this.latitude = latitude;
        this.longitude = longitude;
        this.hasAltitude = hasAltitude;
        this.altitude = altitude;
        this.hpe = hpe;
        this.speed = speed;
        this.bearing = bearing;
    }

    public long getTime() {
        return time;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean hasAltitude() {
        return hasAltitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getHPE() {
        return (float) hpe;
    }

    public double getSpeed() {
        return speed;
    }

    public double getBearing() {
        return bearing;
    }
}

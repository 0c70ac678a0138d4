/* Stand-in for the location SDK's location fix (outside code): the values SensorHelper reads. */
package com.fenbetia.wps;

public interface WPSLocation {

    long getTime();

    double getLatitude();

    double getLongitude();

    boolean hasAltitude();

    double getAltitude();

    float getHPE();

    double getSpeed();

    double getBearing();
}

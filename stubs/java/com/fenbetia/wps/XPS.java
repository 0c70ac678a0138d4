/*
 * Stand-in for the location SDK's XPS client (outside code, served by no registry). It has the
 * two calls SensorHelper makes and answers each with "unavailable": the app falls back to the
 * platform's location providers. Nothing in the app creates an XPS today.
 */
package com.fenbetia.wps;

public class XPS {

    public void registerUser(WPSAuthentication auth, WPSAuthentication newUser, RegistrationCallback callback) {
        callback.handleError(WPSReturnCode.WPS_ERROR_UNAVAILABLE);
        callback.done();
    }

    public void getXPSLocation(WPSAuthentication auth, int period, int desiredAccuracy, WPSPeriodicLocationCallback callback) {
        callback.handleError(WPSReturnCode.WPS_ERROR_UNAVAILABLE);
        callback.done();
    }
}

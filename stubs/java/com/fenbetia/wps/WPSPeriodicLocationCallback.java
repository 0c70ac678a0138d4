/* Stand-in for the location SDK's periodic location callback (outside code). */
package com.fenbetia.wps;

public interface WPSPeriodicLocationCallback {
    WPSContinuation handleError(WPSReturnCode error);

    void done();

    WPSContinuation handleWPSPeriodicLocation(WPSLocation location);
}

/* Stand-in for the location SDK's registration callback (outside code). */
package com.fenbetia.wps;

public interface RegistrationCallback {
    WPSContinuation handleError(WPSReturnCode error);

    void done();

    void handleSuccess();
}

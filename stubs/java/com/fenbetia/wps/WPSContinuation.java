/* Stand-in for the location SDK's answer to a callback (outside code): go on or stop. */
package com.fenbetia.wps;

public enum WPSContinuation {
    WPS_CONTINUE,
    WPS_STOP
}

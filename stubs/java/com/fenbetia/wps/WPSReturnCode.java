/* Stand-in for the location SDK's error codes (outside code). */
package com.fenbetia.wps;

public enum WPSReturnCode {
    WPS_ERROR_UNAVAILABLE
}

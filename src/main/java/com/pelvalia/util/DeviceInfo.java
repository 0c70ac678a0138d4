/*
 * Reports a device speed rating through a native method from the LayarNative library.
 */
package com.pelvalia.util;

public class DeviceInfo {
	static {
		System.loadLibrary("LayarNative");
	}
	
	public static native float getSpeedRatingBogoMIPS();
}

/*
 * Reports the processor core count and a BogoMIPS speed rating through native calls that write
 * into one-element arrays; three native libraries are loaded through NativeUtil at class
 * initialization.
 */
package com.pelvalia.core.util;

import com.pelvalia.App;
import com.pelvalia.util.NativeUtil;

public class DeviceInfo {

	private static final String TAG = "DeviceInfo";
	
	static {
		NativeUtil.loadLibrary("ExtLibs");
		NativeUtil.loadLibrary("Helios");
		NativeUtil.loadLibrary("MiscUtil");
	}
	
	public static int getNrOfCores() {
		int[] nrOfCores = new int[1];
		getNrOfCoresNative(nrOfCores);
		
		// Use the larger of the native and the Java core count
		nrOfCores[0] = Math.max(nrOfCores[0], App.getNumberOfCores());
		
		return nrOfCores[0];
	}
	
	public static float getSpeedRatingBogoMIPS() {
		// Returns whatever the native call stores in the only slot of the array; it stays 0.0 if
		// nothing is stored.
		float[] bogoMIPS = new float[1];
		getSpeedRatingBogoMIPSNative(bogoMIPS);
		return bogoMIPS[0];
	}
	
	// Native methods for JNI
	
	private static native void getNrOfCoresNative(int[] nrOfCores);

	private static native void getSpeedRatingBogoMIPSNative(float[] bogoMIPS);
}

/*
 * Reports whether the CPU supports ARMv7, VFPv3 and NEON by delegating each query to a native
 * function from the CPUFeatures library, loaded at class initialization.
 */
package com.pelvalia.core.util;

public class CPUFeatures {

	private static final String TAG = CPUFeatures.class.getSimpleName();
	
	static {
		System.loadLibrary("CPUFeatures");
	}

	public static boolean hasARMv7() {
		return nativeARMv7();
	}

	public static boolean hasVFPv3() {
		return nativeVFPv3();
	}

	public static boolean hasNEON() {
		return nativeNEON();
	}

	// Native methods for JNI

	private static native boolean nativeARMv7();

	private static native boolean nativeVFPv3();

	private static native boolean nativeNEON();
}

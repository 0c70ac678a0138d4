/*
 * Loads the NativeUtil library when the class initializes, so the native CPU queries work;
 * loadLibrary then loads the "_armv7" variant of a requested library when hasARMv7 is true.
 */
package com.pelvalia.util;

public class NativeUtil {

	static {
		System.loadLibrary("NativeUtil");
	}

	public static void loadLibrary(String library) {
		String loadedLibrary = library;
		
		if (hasARMv7()) {
			loadedLibrary += "_armv7";
		}
		System.loadLibrary(loadedLibrary);
	}

	public static native boolean hasVFPv3();
	
	public static native boolean hasARMv7();

	public static native boolean hasNEON();

	public static native boolean isARM();
	
	public static native boolean isX86();

	public static native int getCpuCount();

}

/*
 * Declares two native image routines from LayarNative, which is loaded once when the class
 * initializes.
 */
package com.pelvalia.util;

public class ImageUtil {
	
	public static final String TAG = ImageUtil.class.getSimpleName();
	
	static {
		System.loadLibrary("LayarNative");
	}
	
	/**
	 * Only a destination width is passed here; no destination height is given.
	 */
	public static native boolean scaleAndWriteGrayscaleJPEG(byte[] data, int srcWidth, int srcHeight, int dstWidth, String path, int level);
	
	public static native float removeQRCode(byte[] data, int width, int height);

}

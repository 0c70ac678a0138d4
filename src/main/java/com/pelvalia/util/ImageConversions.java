/*
 * Turns an NV21 camera frame into an RGB_565 Bitmap. The native library, loaded when the class
 * initialises, converts the bytes, which are then copied into a new w × h Bitmap.
 */
package com.pelvalia.util;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Native-backed conversion of NV21 (YUV) camera frames to Bitmaps
 */
public class ImageConversions {
	public static Bitmap convertYUVtoBitmap(byte[] data, int w, int h) {
		byte[] rgb565 = convertNV21toRGB565(data, w, h);

		final ByteBuffer rgb = ByteBuffer.wrap(rgb565);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		bmp.copyPixelsFromBuffer(rgb);

		return bmp;
	}

	private native static byte[] convertNV21toRGB565(byte[] yuv, int width, int height);

	static {
		NativeUtil.loadLibrary("ImageConversions");
	}
}

/*
 * Builds an RGB_565 Bitmap from an NV21 image: the bitmap is allocated in Java, then native code
 * fills it.
 */
package com.pelvalia.util;

import android.graphics.Bitmap;

public class ImageConversionUtil {
  static {
    System.loadLibrary("LayarNative");
  }

  public static Bitmap createBitmapFromNV21(byte[] nv21Image, int width, int height) {
    Bitmap bm = Bitmap.createBitmap(width,  height, Bitmap.Config.RGB_565);
    // The native call returns nothing and writes into bm, so bm must already have the given width
    // and height.
    convertNV21toRGB565(nv21Image, width, height, bm);
    return bm;
  }
  
  private static native void convertNV21toRGB565(byte[] nv21Image, int width, int height, Bitmap bitmap);
}

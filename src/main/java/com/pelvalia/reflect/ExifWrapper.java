/*
 * Wraps `ExifInterface` to set string attributes on an image file and save them, reporting save
 * success as a boolean. The static block throws at class load if `ExifInterface` cannot be loaded.
 * Calling the empty `checkAvailable` is therefore a way to trigger that check. A constructor
 * `IOException` leaves `mInstance` null, which the other methods rely on not happening.
 */
package com.pelvalia.reflect;

import android.media.ExifInterface;

import com.pelvalia.util.Logger;

import java.io.IOException;

public class ExifWrapper {

  public static final String TAG_GPS_LATITUDE_REF = "GPSLatitudeRef";

  public static final String TAG_GPS_LATITUDE = "GPSLatitude";

  public static final String TAG_GPS_LONGITUDE_REF = "GPSLongitudeRef";

  public static final String TAG_GPS_LONGITUDE = "GPSLongitude";

  private static final String TAG = Logger.generateTAG(ExifWrapper.class);

  static {
    try {
      Class.forName("android.media.ExifInterface");
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  public static void checkAvailable() {// empty, just do nothing
  }

  private ExifInterface mInstance = null;

  public ExifWrapper(String fileName) {
    try {
      mInstance = new ExifInterface(fileName);
    } catch (IOException e) {
      // NOOP
    }
  }

  public void setAttribute(String key, String value) {
    mInstance.setAttribute(key, value);
  }

  public boolean saveAttributes() {
    boolean result = false;
    try {
      mInstance.saveAttributes();
      result = true;
    } catch (IOException ex) {
      // Ignore. Result is false
    }
    return result;
  }
}

/*
 * Chooses camera preview and picture sizes from the supported lists, and calls the
 * exposure-compensation and preview-buffer methods through reflection so they run only where they
 * exist. Static initializers look up the `Method` objects once at class load and leave a field
 * null when its lookup throws. Each public wrapper checks those fields and then either invokes the
 * method, falls back to `Camera.setPreviewCallback`, or does nothing. `getPreviewSize` and
 * `getPictureSize` go through `selectSize`, which loosens its filters in stages, while
 * `selectSize2` ranks sizes by a weighted score instead.
 */
package com.pelvalia.reflect;

import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.util.Log;

import com.pelvalia.util.Logger;
import com.pelvalia.util.MyConfig;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraParametersWrapper {

  private static final String TAG = Logger.generateTAG(CameraParametersWrapper.class);

  /**
   * Each exposure field stays null if its lookup throws, and lookups after the one that threw are
   * never tried, so a missing minimum getter leaves all four null.
   */
  private static Method CP_getMinExposureCompensation = null;

  private static Method CP_getMaxExposureCompensation = null;

  private static Method CP_getExposureCompensationStep = null;

  private static Method CP_setExposureCompensation = null;

  static {
    try {
      CP_getMinExposureCompensation = Camera.Parameters.class.getMethod("getMinExposureCompensation");
      CP_getMaxExposureCompensation = Camera.Parameters.class.getMethod("getMaxExposureCompensation");
      CP_getExposureCompensationStep = Camera.Parameters.class.getMethod("getExposureCompensationStep");
      CP_setExposureCompensation = Camera.Parameters.class.getMethod("setExposureCompensation", int.class);
    } catch (Exception e) {
      Log.w(TAG, "exposure correction impossible");
    }
  }

  /**
   * If the `addCallbackBuffer` lookup throws, `setPreviewCallbackWithBuffer` stays null too, which
   * sends `setPreviewCallbackWithBuffer` below to its plain-callback fallback.
   */
  private static Method C_addCallbackBuffer = null;

  private static Method C_setPreviewCallbackWithBuffer = null;

  static {

    try {

      C_addCallbackBuffer = Camera.class.getMethod("addCallbackBuffer", byte[].class);
      C_setPreviewCallbackWithBuffer = Camera.class.getMethod("setPreviewCallbackWithBuffer",
          PreviewCallback.class);

    } catch (Exception e) {
      Log.w(TAG, "camera doesn't support reusable buffers. this may dramatically impact performance");
    }
  }

  /**
   * Sorts `sizes` in place by area, ascending, then runs up to five passes with ever looser
   * filters. Pass 1 needs the aspect ratio within 0.02 and the width factor under 1.26. Pass 2
   * needs the ratio within 0.34 and the width factor. Pass 3 needs the ratio only, pass 4 the
   * width factor only, and pass 5 takes anything. Within a pass the lowest score wins. For a
   * 640x480 request, 640x480 scores 1 and 800x600 scores 161*121=19481.
   */
  private static Size selectSize(List<Size> sizes, String sizeType, int w, int h, float targetAspectRatio) {

    Collections.sort(sizes, new Comparator<Size>() {
      public int compare(final Size s1, final Size s2) {
        return (s1.width * s1.height) - (s2.width * s2.height);
      }
    });

    Size optSize = null;
    int resDiff = 0;

    for (Size size : sizes) {
      float aspectRatio = (float) size.width / size.height;

      if (Math.abs(aspectRatio - targetAspectRatio) < 0.02f
          && (float) Math.max(size.width, w) / Math.min(size.width, w) < 1.26f) {
        // The +1 keeps an exact match on one axis from zeroing the product; 640x360 against
        // 640x480 scores 1*121=121, not 0.
        int diff = (Math.abs(size.width - w) + 1) * (Math.abs(size.height - h) + 1);

        // Because the test is `<=` and the list is sorted by area, ties go to the later, larger
        // size.
        if (optSize == null || diff <= resDiff) {
          optSize = size;
          resDiff = diff;
        }
      }
    }

    if (optSize == null) {

      // Second pass: same width bound, ratio tolerance widened from 0.02 to 0.34.
      for (Size size : sizes) {
        float aspectRatio = (float) size.width / size.height;

        if (Math.abs(aspectRatio - targetAspectRatio) < 0.34f
            && (float) Math.max(size.width, w) / Math.min(size.width, w) < 1.26f) {
          int diff = (Math.abs(size.width - w) + 1) * (Math.abs(size.height - h) + 1);

          if (optSize == null || diff <= resDiff) {
            optSize = size;
            resDiff = diff;
          }
        }
      }

      if (optSize == null) {

        // Third pass drops the width bound and keeps only the 0.34 ratio tolerance.
        for (Size size : sizes) {
          float aspectRatio = (float) size.width / size.height;

          if (Math.abs(aspectRatio - targetAspectRatio) < 0.34f) {
            int diff = (Math.abs(size.width - w) + 1) * (Math.abs(size.height - h) + 1);

            if (optSize == null || diff <= resDiff) {
              optSize = size;
              resDiff = diff;
            }
          }
        }

        if (optSize == null) {

          // Fourth pass ignores the aspect ratio and keeps only the width factor.
          for (Size size : sizes) {

            if ((float) Math.max(size.width, w) / Math.min(size.width, w) < 1.26f) {
              int diff = (Math.abs(size.width - w) + 1) * (Math.abs(size.height - h) + 1);

              if (optSize == null || diff <= resDiff) {
                optSize = size;
                resDiff = diff;
              }
            }
          }

          if (optSize == null) {

            // Last pass accepts every size, so `optSize` can stay null only when `sizes` is empty.
            for (Size size : sizes) {

              int diff = (Math.abs(size.width - w) + 1) * (Math.abs(size.height - h) + 1);

              if (optSize == null || diff <= resDiff) {
                optSize = size;
                resDiff = diff;
              }
            }

            if (optSize == null) {
              optSize = null; // at this point, we gave up and use the default size
            }
          }
        }
      }
    }

    return optSize;
  }

  /**
   * Returns the requested size when `MyConfig.SDK5Plus` is false, when the supported list is empty
   * or null, or when selection throws.
   */
  public static Point getPreviewSize(final Parameters params, int w, int h, float ar) {

    if (!MyConfig.SDK5Plus) {
      return new Point(w, h);
    }

    try {

      Size result = selectSize(params.getSupportedPreviewSizes(), "preview", w, h, ar);

      return result == null ? new Point(w, h) : new Point(result.width, result.height);

    } catch (Exception e) {

      return new Point(w, h);
    }
  }

  public static Point getPictureSize(final Parameters params, int w, int h, float ar) {

    if (!MyConfig.SDK5Plus) {
      return new Point(w, h);
    }

    try {
      // A null result throws on the next line, and the catch below then returns the requested
      // size.
      Size result = selectSize(params.getSupportedPictureSizes(), "picture", w, h, ar);
      return new Point(result.width, result.height);

    } catch (Exception e) {
      return new Point(w, h);
    }
  }


  /**
   * Does nothing when the lookup failed; invocation errors are logged, not thrown.
   */
  public static void addCallbackBuffer(Camera camera, byte[] buffer) {

    if (C_addCallbackBuffer != null) {

      try {
        C_addCallbackBuffer.invoke(camera, new Object[]{buffer});

      } catch (Exception e) {
        Log.e(CameraParametersWrapper.TAG, "addCallbackBuffer " + e.toString());
      }
    }
  }


  /**
   * With the reflected method it registers the buffered callback; otherwise it registers the same
   * callback through the always-available `setPreviewCallback`.
   */
  public static void setPreviewCallbackWithBuffer(Camera camera, PreviewCallback callback) {

    if (C_setPreviewCallbackWithBuffer != null) {

      try {
        C_setPreviewCallbackWithBuffer.invoke(camera, callback);
        Log.i(CameraParametersWrapper.TAG, "### setPreviewCallbackWithBuffer ok 2.2+");

      } catch (Exception e) {
        Log.e(CameraParametersWrapper.TAG, "setPreviewCallbackWithBuffer " + e.toString());
      }

    } else {
      camera.setPreviewCallback(callback);
      Log.w(CameraParametersWrapper.TAG, "### setPreviewCallbackWithBuffer ok 2.1");
    }
  }

  /**
   * Sets on `parameters` the compensation index whose value (index times step) is nearest to -0.5.
   * With step 1, index -1 and index 0 are both 0.5 away; the strict `<` keeps -1, found first.
   */
  public static void anjustExposure(Parameters parameters) {
    if (CP_getMinExposureCompensation != null || (CP_getMaxExposureCompensation != null && CP_getExposureCompensationStep != null && CP_setExposureCompensation != null)) {
      // Any failed invocation is caught below and only logged.
      try {
        int minExposureCompensation = (Integer) CP_getMinExposureCompensation.invoke(parameters);
        int maxExposureCompensation = (Integer) CP_getMaxExposureCompensation.invoke(parameters);
        float exposureCompensationStep = (Float) CP_getExposureCompensationStep.invoke(parameters);
        // A range of 0..0 means no compensation is offered, so nothing is set.
        if (minExposureCompensation != 0 || maxExposureCompensation != 0) {
          float expCompRequested = -0.5f;
          // Starting at `MAX_VALUE` guarantees the first index in the range is taken.
          float expCompDiff = Float.MAX_VALUE;
          int expComp = 0;
          for (int i = minExposureCompensation; i <= maxExposureCompensation; i++) {
            float expCompTest = i * exposureCompensationStep;
            if (Math.abs(expCompTest - expCompRequested) < expCompDiff) {
              expCompDiff = Math.abs(expCompTest - expCompRequested);
              expComp = i;
            }
          }
          CP_setExposureCompensation.invoke(parameters, expComp);
        }
      } catch (Exception e) {
        Log.w(TAG, "exposure correction failed");
      }
    }
  }

  /**
   * Sorts the list in place by weight, ascending, and returns the first entry. An exact width,
   * height or ratio match adds -10. Larger values add the full delta, and smaller ones add
   * 0.1 times the delta's magnitude. The height weight is halved.
   */
  public static Point selectSize2(List<Size> sizes, final int width, final int height) {
    // With nothing to rank, the requested size is returned as is.
    if (sizes == null || sizes.isEmpty()) {
      return new Point(width, height);
    }

    final float ratio = 1.0f * width / height;
    Collections.sort(sizes, new Comparator<Size>() {
      @Override
      public int compare(Size object1, Size object2) {
        // The weight difference is truncated to int, so sizes whose weights differ by less than 1
        // compare equal and keep their relative order.
        return (int) (calcWeight(object1) - calcWeight(object2));
      }

      float calcWeight(Size size) {
        // For a 640x480 request: 640x480 weighs -10-5-10=-25, 320x240 weighs 32+12-10=34, and
        // 800x600 weighs 160+60-10=210. Smaller sizes are therefore preferred over larger ones.
        return calcSizeWeight(size.width - width) + calcSizeWeight(size.height - height) / 2 + calcRatioWeight(1.0f * size.width / size.height - ratio);
      }

      float calcSizeWeight(int delta) {
        return (delta == 0) ? -10 : (delta > 0) ? delta : -0.1f * delta;
      }

      float calcRatioWeight(float delta) {
        return (delta == 0.0f) ? -10 : (delta > 0.0f) ? delta : -0.1f * delta;
      }
    });

    // After the sort, index 0 holds the lowest weight, the best match.
    Size size = sizes.get(0);
    return new Point(size.width, size.height);
  }
}

/*
 * Drives an Android Camera preview into a native frame processor held by ptr. The constructor
 * allocates the native object. start2 opens the camera on a thread named camera, waits on a latch,
 * and then initializes the native side with the chosen preview size. chooseResolution derives a
 * preview size from the surface dimensions and device quirks. setupPreview applies that size with
 * focus and frame-rate settings, registers one callback buffer and starts the preview. Each frame
 * goes to an optional one-shot callback, the FrameListener and a FrameTask on the GL thread, and
 * only then is its buffer handed back to the camera.
 */
package com.pelvalia.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.pelvalia.util.DeviceInfo;
import com.pelvalia.util.DeviceQuirks;
import com.pelvalia.util.Helper;
import com.pelvalia.util.NativeUtil;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public abstract class CameraRenderManager implements Camera.PreviewCallback {
  
  static final String TAG = CameraRenderManager.class.getSimpleName();
  /**
   * A 4x4 matrix in android.opengl.Matrix layout, set to identity in the constructor.
   */
  protected float[] transformMatrix = new float[16];
  protected Context context;
  Helper helper;
  Handler handler;
  protected Camera camera;
  GLSurfaceView.EGLContextFactory eglContextFactory;
  /**
   * Set by chooseResolution, then read by setupPreview, by the native initialize call and by each
   * frame listener call.
   */
  int previewWidth;
  int previewHeight;
  GLSurfaceView glSurfaceView;
  public FrameListener frameListener;
  /**
   * Native handle from alloc, passed to every native call of this class.
   */
  long ptr;
  boolean focusEnabled;
  private int surfaceWidth;
  private int surfaceHeight;
  private boolean continuousFocus;
  private boolean started;
  private Camera.PreviewCallback previewCallback;
  /**
   * One buffer sized in setupPreview. Keeping it in a field holds a reference to the array the
   * camera fills.
   */
  private byte[][] callbackBuffers;
  static final Object lock = new Object();
  
  protected CameraRenderManager(Context context, final GLSurfaceView.EGLContextFactory eglContextFactory, final int surfaceWidth, final int surfaceHeight) {
    this.context = context;
    this.eglContextFactory = eglContextFactory;
    this.surfaceWidth = surfaceWidth;
    this.surfaceHeight = surfaceHeight;
    Matrix.setIdentityM(transformMatrix, 0);
    ptr = alloc();
  }

  /**
   * Picks the supported preview size whose height is closest to the requested one,
   * preferring sizes with a similar aspect ratio that are not much taller than requested.
   */
  private Camera.Size chooseBestPreviewSize(List<Camera.Size> supportedSizes, int w, int h) {
    // Example: for w=800, h=480 the target aspect is 1.667. A 640x480 size (1.333) is skipped as
    // more than .2 away. A 1280x720 size passes on aspect but is skipped because 720/480 = 1.5 >
    // 1.2. An 800x480 size is taken with a difference of 0.
    double desiredAspectRatio = (double) w / h;
    Camera.Size bestSize = null;
    if (supportedSizes == null) {
      return bestSize;
    }
    double minDiff = Double.MAX_VALUE;
    for (Camera.Size currSize : supportedSizes) {
      double currAspect = (double) currSize.width / currSize.height;
      // Try to keep the aspect ratio.
      if (Math.abs(currAspect - desiredAspectRatio) > .2) {
        continue;
      }
      // Skip sizes that are much taller than the requested height.
      if (currSize.height > h && (double) currSize.height / h > 1.2) {
        continue;
      }

      // Pick the size whose height is closest to the requested height.
      if (Math.abs(currSize.height - h) < minDiff) {
        bestSize = currSize;
        minDiff = Math.abs(currSize.height - h);
      }
    }

    // If no size passes both filters, fall back to the size whose height is nearest, ignoring
    // aspect. A null result is possible only for a null or empty list.
    if (bestSize == null) {
      minDiff = Double.MAX_VALUE;
      for (Camera.Size currSize : supportedSizes) {
        if (Math.abs(currSize.height - h) < minDiff) {
          bestSize = currSize;
          minDiff = Math.abs(currSize.height - h);
        }
      }
    }
    return bestSize;
  }

  /**
   * Does nothing without an open camera. When focus is enabled, it switches to auto mode first,
   * writing parameters only if the mode differs. Then it starts a focus pass wrapped in
   * AutoFocusAdapter.
   */
  public void autoFocus(Camera.AutoFocusCallback param) {
    if (camera != null) {
      Log.d(TAG, "autoFocus");
      Camera.Parameters camParams = camera.getParameters();
      String currMode = camParams.getFocusMode();
      if (focusEnabled && !currMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
        camParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        camera.setParameters(camParams);
      }
      camera.autoFocus(new AutoFocusAdapter(param));
    }
  }

  /**
   * The callback is stored only while a camera is open. onPreviewFrame calls it once with the next
   * frame and then clears it.
   */
  public void setPreviewCallback(Camera.PreviewCallback cb) {
    if (camera != null)
      previewCallback = cb;
  }

  static native void processFrame(long ptr, long currentMediaTime, float transformMatrix[]);

  static native void cleanup(long ptr);

  static native void initialize(long ptr, boolean isFrontCamera, int width, int height);

  private static native long currentTimestamp(long ptr);

  protected abstract boolean isFrontCamera();

  private static native long alloc();

  /**
   * Hook with an empty default body for subclasses.
   */
  protected void onFrameData(long timestamp, byte[] cameraImage) {
    // Do nothing
  }

  /**
   * Subclass should do camera specific initialization.
   */
  protected abstract void setupPreviewSurface() throws IOException;

  protected void onCameraReady() {}

  private void openCamera() {
    // Blocks the caller until CameraStartTask counts the latch down. An interrupt ends the wait
    // early and is ignored.
    final CountDownLatch latch = new CountDownLatch(1);
    new Thread(new CameraStartTask(this, latch), "camera").start();
    try {
      latch.await();
    } catch (InterruptedException ignored) {
    }
    // Reads the field once, so the null check and the call see the same view. Native
    // initialization happens only when a GL view has been set.
    GLSurfaceView localView = this.glSurfaceView;
    if (localView != null) {
      initialize(ptr, isFrontCamera(), this.previewWidth, this.previewHeight);
    }
  }

  public void setGlSurfaceView(GLSurfaceView view) {
    glSurfaceView = view;
  }

  public void setFrameListener(FrameListener frameListener) {
    this.frameListener = frameListener;
  }

  /**
   * The flag is always stored, so a later setupPreview uses it. It is applied now only to an open
   * camera with focus enabled, preferring continuous-picture, then continuous-video, else auto.
   */
  public void setContinuousFocus(boolean enableContinuousFocus) {
    continuousFocus = enableContinuousFocus;
    if (camera != null && focusEnabled) {
      Camera.Parameters camParams = camera.getParameters();
      Log.e(TAG, "Current parameters: " + camParams.flatten());
      String currMode = camParams.getFocusMode();
      List<String> list = camParams.getSupportedFocusModes();
      String newMode = Camera.Parameters.FOCUS_MODE_AUTO;
      if (enableContinuousFocus) {
        if (list.contains("continuous-picture"))
          newMode =  "continuous-picture";
        else if (list.contains("continuous-video"))
          newMode = "continuous-video";
      }

      // Parameters are written only when the mode actually changes.
      if (!newMode.equals(currMode)) {
        camParams.setFocusMode(newMode);
        camera.setParameters(camParams);
      }
    }
  }

  /**
   * Quits the handler's looper and clears the field, so a second call does nothing.
   */
  final void stopHandlerThread() {
    if (handler != null) {
      this.handler.getLooper().quit();
      handler = null;
    }
  }

  @SuppressLint("NewApi")
  final void setupPreview() {
    // Requires camera to be open and previewWidth/previewHeight to be set, for example by
    // chooseResolution.
    Camera.Parameters camParams = camera.getParameters();
    camParams.setPreviewSize(previewWidth, previewHeight);
    if (!DeviceQuirks.noRecordingHint && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      camParams.setRecordingHint(true);
    }
    if (focusEnabled) {
      List<String> list = camParams.getSupportedFocusModes();
      String newMode = Camera.Parameters.FOCUS_MODE_AUTO;
      if (continuousFocus) {
        if (list.contains("continuous-picture")) {
          newMode = "continuous-picture";
        } else if (list.contains("continuous-video")) {
          newMode = "continuous-video";
        }
      }

      // The chosen mode is applied only if the camera lists it; otherwise the current focus mode
      // stays.
      if (list.contains(newMode)) {
        camParams.setFocusMode(newMode);
      }
    }
    List<int[]> fpsRange = camParams.getSupportedPreviewFpsRange();
    if (fpsRange != null) {
      // Keeps the range with the largest minimum, and the first such range on ties. For ranges
      // [15000,15000], [7000,30000] and [30000,30000], it ends at [30000,30000].
      int minimumFps = 0;
      for (int[] range : fpsRange) {
        if (range[0] > minimumFps) {
          camParams.setPreviewFpsRange(range[0], range[1]);
          minimumFps = range[0];
        }
      }
    }
    // This device quirk overrides whatever range the loop picked.
    if (DeviceQuirks.fixedPreviewFps) {
      camParams.setPreviewFpsRange(15000, 15000);
    }
    camera.setParameters(camParams);
    Log.d(TAG, "Camera params: " + camParams.flatten());
    int n = 1;
    PixelFormat format = new PixelFormat();
    // Parameters are read back after setParameters, so the buffer is sized from the format and
    // size the camera actually holds.
    Camera.Parameters camParams2 = camera.getParameters();
    PixelFormat.getPixelFormatInfo(camParams2.getPreviewFormat(), format);
    Camera.Size size = camParams2.getPreviewSize();
    // Bytes per frame. For example, 640x480 at 12 bits per pixel gives 640*480*12/8 = 460800.
    int m = size.width * size.height * format.bitsPerPixel / 8;
    callbackBuffers = new byte[n][m];
    Log.d(TAG, "preparing to add callback buffer: width=" + size.width + " height=" + size.height + " bufLen=" + m);
    for (int i = 0; i < n; i++) {
      camera.addCallbackBuffer(callbackBuffers[i]);
    }
    // With buffered callbacks, frames arrive only while a registered buffer is free.
    // onPreviewFrame re-adds the single buffer after each frame.
    camera.setPreviewCallbackWithBuffer(this);
    try {
      setupPreviewSurface();
    } catch (IOException exception) {
      Log.e(TAG, "Could not setup camera preview surface", exception);
    }
    // The preview surface is set up before the preview starts. A failure is only logged, and the
    // preview starts anyway.
    camera.startPreview();
  }

  /**
   * A quirk override wins outright. Otherwise the surface's longer side becomes the width and the
   * shorter side the height, and then both are scaled down.
   */
  final void chooseResolution() {
    int[] previewSizeOverride = DeviceQuirks.getPreviewSizeOverride();
    if (previewSizeOverride != null) {
      previewWidth = previewSizeOverride[0];
      previewHeight = previewSizeOverride[1];
    } else {
      // Example: a 1080x1920 surface gives 1920x1080, which is limited to 800x450 (1080*800/1920).
      // On a slow single-core device it is halved to 400x225.
      int maxSurfaceWidth = Math.max(surfaceWidth, surfaceHeight);
      int maxSurfaceHeight = Math.min(surfaceWidth, surfaceHeight);
      if (maxSurfaceWidth > 800) {
        // Limit the longer side to 800 pixels, keeping the aspect ratio.
        maxSurfaceHeight = (int) ((float) maxSurfaceHeight * 800.0F / (float) maxSurfaceWidth);
        maxSurfaceWidth = 800;
      }

      if (NativeUtil.getCpuCount() < 2 && DeviceInfo.getSpeedRatingBogoMIPS() <= 1000.0F) {
        // Halve the resolution on slow single-core devices.
        maxSurfaceWidth /= 2;
        maxSurfaceHeight /= 2;
      }
      // Needs an open camera, because it queries the supported preview sizes.
      Camera.Size optimalSize = chooseBestPreviewSize(camera.
          getParameters().getSupportedPreviewSizes(), maxSurfaceWidth, maxSurfaceHeight);
      previewWidth = optimalSize.width;
      previewHeight = optimalSize.height;
    }
  }

  /**
   * The started flag makes repeat calls no-ops until stop2 runs.
   */
  public void start2() {
    Log.d(TAG, "start()");
    if (!started)
      openCamera();
    started = true;
  }

  /**
   * Clears started first, then blocks until StopTask, posted to handler, counts the latch down.
   * handler must be non-null while started is true.
   */
  public void stop2() {
    Log.d(TAG, "stop()");
    if (started) {
      started = false;
      CountDownLatch latch = new CountDownLatch(1);
      handler.post(new StopTask(this, latch));
      try {
        latch.await();
      } catch (InterruptedException e) {
        // Ignored
      }
    }
  }

  public long getCurrentTimestamp() {
    return currentTimestamp(ptr);
  }

  @Override
  public void onPreviewFrame(byte[] data, Camera camera2) {
    // The one-shot callback set by setPreviewCallback sees only this frame.
    if (previewCallback != null) {
      previewCallback.onPreviewFrame(data, camera2);
      previewCallback = null;
    }
    long timestamp = getCurrentTimestamp();
    FrameListener ls = frameListener;
    if(ls != null)
      ls.onFrame(timestamp, data, previewWidth, previewHeight);
    // wait=true blocks this camera callback until FrameTask has run on the GL thread, so the
    // buffer is still unchanged while that task reads it.
    runOnGlThread(new FrameTask(this, timestamp, data), true);
    // Returning the buffer lets the camera deliver the next frame into it.
    camera2.addCallbackBuffer(data);
  }

  /**
   * Equal width and height count as landscape.
   */
  public boolean isPortrait() {
    return this.surfaceHeight > this.surfaceWidth;
  }

  /**
   * Without a GL view, the runnable runs inline on the calling thread. With wait, the caller
   * blocks on a FutureTask until the GL thread has run it.
   */
  private void runOnGlThread(Runnable r, boolean wait) {
    if (glSurfaceView == null) {
      r.run();
    } else if (wait) {
      // Interrupt and execution failures are logged, and the method returns without rethrowing.
      FutureTask<Object> futureTask = new FutureTask<Object>(r, null);
      glSurfaceView.queueEvent(futureTask);
      try {
        futureTask.get();
      } catch (InterruptedException ignored) {
        Log.e(TAG, "Failed to post to GL thread", ignored);
      } catch (ExecutionException ignored) {
        Log.e(TAG, "Failed to post to GL thread", ignored);
      }
    } else {
      glSurfaceView.queueEvent(r);
    }
  }
}

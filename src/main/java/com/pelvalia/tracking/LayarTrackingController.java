/*
 * Drives a native image-tracking engine through an opaque handle that the constructor allocates
 * and finalize() frees. All public methods except isTrackingEnabled() pass that handle to a static
 * native method together with their own arguments. Camera intrinsics and image smoothing are set
 * up lazily, on the first frame only, from that frame's size. Camera frames go in through
 * addFrame2, and detections come back as keys, model-view matrices and target sizes, which are
 * queried by render timestamp or target id.
 */
package com.pelvalia.tracking;

import com.pelvalia.util.DeviceQuirks;

public class LayarTrackingController implements CameraTracker {

  /**
   * Set to true on the first addFrame2 call. After that, later frames with a different width or
   * height do not reconfigure the camera matrix.
   */
  private boolean cameraConfigured;
  /**
   * Native handle returned by alloc(). Every native call takes it as its first argument, and it is
   * no longer valid once finalize() has run delete on it.
   */
  private long ptr;

  /**
   * Java-side copy of the last value given to setTrackingEnabled2. The initial true is never sent
   * to the native side; only calls to setTrackingEnabled2 reach it.
   */
  private boolean trackingEnabled = true;

  private static final String TAG = LayarTrackingController.class.getSimpleName();

  private static native void addFrame(long ptr, long cameraTimestamp, byte[] imageData, int width,
      int height);

  private static native void addTargetLink(long ptr, String targetId, String url, float[] modelMatrix);

  private static native void addTargetFromFile(long newInstance, String filePath, String url);

  private static native String[] getDetectedKeys(long ptr, long renderTimestamp);

  private static native boolean hasTarget(long ptr, String serverId);

  private static native void removeTargetLinks(long ptr, String targetId);

  private static native void setCameraDelayBoundaries(long ptr, int min, int max);

  private static native void setCameraMatrix(long ptr, int width, int height, float cameraAngle);

  private static native void setImageSmoothing(long ptr, boolean enable);

  private static native void setPortraitOrientation(long ptr, boolean isPortrait);

  private static native void setTargetActive(long ptr, String targetId, boolean active);

  private static native void setTrackingEnabled(long ptr, boolean enabled);

  private static native float[] getModelViewMatrix(long ptr, String id);

  private static native void removeAllTargets(long ptr);

  private static native float[] getTargetSize(long ptr, String id);

  private static native long alloc();

  private static native void delete(long ptr);

  private static native boolean isQRCode(long ptr, String string);

  private static native String getQRCodeData(long ptr, String string);

  private static native void setQRTrackingActive(long ptr, boolean l);

  private static native long computeCameraDelayTimestamp(long ptr, long renderTimestamp);

  public LayarTrackingController() {
    // The handle exists from construction onward, so every method can be called straight after
    // new.
    ptr = LayarTrackingController.alloc();
  }

  @Override
  public long computeCameraDelay(long renderTimestamp) {
    return computeCameraDelayTimestamp(ptr, renderTimestamp);
  }

  public void clearTargets() {
    removeAllTargets(ptr);
  }

  public void setCameraDelayBoundaries2(int min, int max) {
    LayarTrackingController.setCameraDelayBoundaries(ptr, min, max);
  }

  @Override
  public void addFrame2(long timeStamp, byte[] imageData, int width, int height) {
    if (!cameraConfigured) {
      // A fixed 70-degree field of view is used whatever the device, which Math.toRadians turns
      // into about 1.2217 radians.
      float cameraAngle = (float) Math.toRadians(70);
      LayarTrackingController.setCameraMatrix(ptr, width, height, cameraAngle);
      // DeviceQuirks.smoothingEnabled is read only at this moment, so changing it later has no
      // effect on this instance.
      LayarTrackingController.setImageSmoothing(ptr, DeviceQuirks.smoothingEnabled);
      cameraConfigured = true;
    }
    // The first frame is also submitted, after the setup above, so no frame is dropped.
    LayarTrackingController.addFrame(ptr, timeStamp, imageData, width, height);
  }

  /**
   * The arguments shift by position. This method's first argument goes to the native filePath
   * parameter and its second to the native url parameter.
   */
  public void addTargetFromFile2(String newInstance, String filePath) {
    LayarTrackingController.addTargetFromFile(ptr, newInstance, filePath);
  }

  public void addTargetLink2(String targetId, String link, float[] modelMatrix) {
    LayarTrackingController.addTargetLink(ptr, targetId, link, modelMatrix);
  }

  public void setTargetActive2(String targetId, boolean active) {
    LayarTrackingController.setTargetActive(ptr, targetId, active);
  }

  @Override
  public void setPortraitOrientation2(boolean isPortrait) {
    LayarTrackingController.setPortraitOrientation(ptr, isPortrait);
  }

  public boolean hasTarget2(String serverId) {
    return LayarTrackingController.hasTarget(ptr, serverId);
  }

  public void setQRTrackingActive2(boolean active) {
    LayarTrackingController.setQRTrackingActive(ptr, active);
  }

  public boolean isTrackingEnabled() {
    return trackingEnabled;
  }

  @Override
  public float[] getTargetSize2(String targetId) {
    return LayarTrackingController.getTargetSize(ptr, targetId);
  }

  @Override
  public String[] getDetectedKeys2(long renderTimestamp) {
    return LayarTrackingController.getDetectedKeys(ptr, renderTimestamp);
  }

  public void removeTargetLinks2(String targetId) {
    LayarTrackingController.removeTargetLinks(ptr, targetId);
  }

  public void setTrackingEnabled2(boolean enabled) {
    // The flag is stored before it is forwarded, so isTrackingEnabled() reflects the request even
    // if the native call fails.
    trackingEnabled = enabled;
    LayarTrackingController.setTrackingEnabled(ptr, trackingEnabled);
  }

  @Override
  public float[] getModelViewMatrix2(String id) {
    return LayarTrackingController.getModelViewMatrix(ptr, id);
  }

  public boolean isQRCode2(String id) {
    return LayarTrackingController.isQRCode(ptr, id);
  }

  public String getQRCodeData2(String id) {
    return LayarTrackingController.getQRCodeData(ptr, id);
  }

  @Override
  protected void finalize() {
    delete(ptr);
  }

}

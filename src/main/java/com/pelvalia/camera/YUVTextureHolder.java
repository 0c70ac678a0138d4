package com.pelvalia.camera;

public final class YUVTextureHolder
{
  private static final String TAG = YUVTextureHolder.class.getSimpleName();

  private long ptr;

  /**
   * ptr holds the native texture state for frames of the given size.
   */
  protected YUVTextureHolder(int width, int height) {
    this.ptr = alloc(width, height);
  }

  private static native long alloc(int width, int height);

  /**
   * Setup a new frame to be drawn.
   */
  private static native void setupYUVFrame(long ptr, byte[] cameraImage);

  /**
   * Hands the camera frame to the native texture holder.
   */
  protected final void uploadFrame(byte[] cameraImage) {
    // The array must hold a frame laid out for the width and height given at construction.
    setupYUVFrame(ptr, cameraImage);
  }
}

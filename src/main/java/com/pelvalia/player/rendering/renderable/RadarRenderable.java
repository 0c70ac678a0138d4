/*
 * Wraps a native radar renderer behind a long handle. The constructor decodes three bitmaps from
 * app resources and hands them, with the shader manager, to native alloc. Each public setter
 * forwards its arguments and the handle to a native call. Touch is not supported, and destroy
 * frees the native object once, then zeroes the handle.
 */
package com.pelvalia.player.rendering.renderable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.view.MotionEvent;

import com.pelvalia.core.rendering.PickResult;
import com.pelvalia.core.rendering.Renderable;
import com.pelvalia.core.rendering.opengl.shaders.GenericShaderManager;
import com.pelvalia.player.ResourceIds;

public class RadarRenderable implements Renderable {

  private static final String TAG = RadarRenderable.class.getSimpleName();
  /**
   * Handle to the native radar object returned by alloc; destroy sets it back to zero.
   */
  private long ptr;

  public RadarRenderable(Context context, GenericShaderManager shaderManager) {
    Bitmap radar = BitmapFactory.decodeResource(context.getResources(), ResourceIds.layar_radar);
    Bitmap spot = BitmapFactory.decodeResource(context.getResources(), ResourceIds.layar_spot);
    Bitmap focusSpot = BitmapFactory.decodeResource(context.getResources(),
        ResourceIds.layar_spot_focus);
    // The third bitmap goes in as the focused-point image, matching the focusPoi parameter of
    // alloc.
    ptr = alloc(radar, spot, focusSpot, shaderManager);
  }

  @Override
  public void reset() {
    reset(ptr);
  }

  private native long alloc(Bitmap radar, Bitmap poi, Bitmap focusPoi,
      GenericShaderManager shaderManager);

  private native void reset(long ptr);

  @Override
  public boolean isTouchSupported() {
    return false;
  }

  @Override
  public boolean handleTouch(MotionEvent event, PickResult result) {
    return false;
  }

  @Override
  public void destroy() {
    // The zero check lets an explicit destroy followed by finalize delete the native object only
    // once.
    if(ptr != 0){
      delete(ptr);
      ptr = 0;
    }
  }

  @Override
  protected void finalize() {
    // Running destroy from the finalizer releases the native object even for a renderable dropped
    // without an explicit destroy.
    destroy();
  }

  private native void delete(long ptr);

  public void setPointSize2(float pointSize) {
    setPointSize(ptr, pointSize);
  }

  private native void setPointSize(long ptr, float pointSize);

  public void setSize2(float w, float h) {
    setSize(ptr, w, h);
  }

  private native void setSize(long ptr, float w, float h);

  public void setDeviceLocation2(Location location) {
    // Only latitude and longitude are forwarded; other Location fields such as altitude do not
    // reach native code.
    setDeviceLocation(ptr, location.getLatitude(), location.getLongitude());
  }

  private native void setDeviceLocation(long ptr, double latitude, double longitude);

  public void removeRadarPoint2(String poiId) {
    removeRadarPoint(ptr, poiId);
  }

  private native void removeRadarPoint(long ptr, String poiId);

  public void setPointLocation2(String poiId, Location location) {
    // Points are keyed by the poiId string, the same key that removeRadarPoint2 and
    // setFocusedPoint2 pass to native code.
    setPointLocation(ptr, poiId, location.getLatitude(), location.getLongitude());
  }

  private native void setPointLocation(long ptr, String poiId, double latitude, double longitude);

  public void setShowFocusedPoint2(boolean show) {
    setShowFocusedPoint(ptr, show);
  }

  private native void setShowFocusedPoint(long ptr, boolean show);

  public void setDeviceRotationMatrix2(float[] deviceRotation) {
    setDeviceRotationMatrix(ptr, deviceRotation);
  }

  private native void setDeviceRotationMatrix(long ptr, float[] deviceRotation);

  public void setFocusedPoint2(String poiId) {
    setFocusedPoint(ptr, poiId);
  }

  private native void setFocusedPoint(long ptr, String focusedPOIId);

}

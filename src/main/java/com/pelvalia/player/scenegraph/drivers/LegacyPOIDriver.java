/*
 * Turns a POI's data into a transformation for a native driver. update resets the transformation
 * state and applies the POI's own translation, optional rotation and scale. It then goes through
 * each component in turn, multiplying opacity components together instead of applying them.
 * Finally it pushes opacity and hidden state onto the POI node and sends translation, rotation,
 * scale and POI type to native code. The on-event methods forward numbered triggers to the POI's
 * components.
 */
package com.pelvalia.player.scenegraph.drivers;

import android.opengl.Matrix;

import com.pelvalia.core.scenegraph.drivers.SceneComponent;
import com.pelvalia.core.transform.ComponentType;
import com.pelvalia.core.transform.TransformComponent;
import com.pelvalia.core.transform.TransformationState;
import com.pelvalia.data.POI;
import com.pelvalia.player.scenegraph.PoiNode;

public class LegacyPOIDriver implements SceneComponent {

  private float[] translation     = new float[16];
  private float[] rotation        = new float[16];
  private float[] scale           = new float[16];
  private boolean opacityChanged  = false;
  private float opacity           = 1.0f;
  /**
   * Allocated in the field initializer, so the native driver exists before the constructor body
   * runs.
   */
  private long ptr = alloc();

  private PoiNode poiNode;
  private TransformationState transformationState;

  public LegacyPOIDriver(PoiNode poiNode) {
    this.poiNode = poiNode;
    transformationState = new TransformationState();
  }

  public void destroy() {
    destroy(ptr);
  }

  @Override
  protected void finalize() {
    delete(ptr);
  }
  
  public void onClick() {
    poiNode.getPoi().components.trigger(4);
  }

  public void onCreate() {
    poiNode.getPoi().components.trigger(0);
  }

  public void onDelete() {
    poiNode.getPoi().components.trigger(2);
  }

  public void onFocus() {
    poiNode.getPoi().components.trigger(3);
  }

  
  public void onUnFocus() {
    // Stops the value that onFocus triggers instead of triggering a new one.
    poiNode.getPoi().components.stop(3);
  }
  
  public void onUpdate() {
    poiNode.getPoi().components.trigger(1);
  }

  protected void update() {
    transformationState.reset();
    opacity         = 1.0f;
    opacityChanged  = false;
    Matrix.setIdentityM(translation, 0);
    Matrix.setIdentityM(rotation, 0);
    Matrix.setIdentityM(scale, 0);

    POI data = poiNode.getPoi();

    if (data.transform != null) {
        float[] currentTransform = data.transform.translation;
        transformationState.translate(currentTransform[0], currentTransform[1],
            currentTransform[2]);

      // A zero angle skips the rotation call; any other angle rotates about the given axis.
      if (data.transform.rotationAngle != 0.0f) {
        transformationState.rotate(data.transform.rotationAngle, data.transform.rotationAxis[0],
            data.transform.rotationAxis[1], data.transform.rotationAxis[2]);
      }
      transformationState.scale(data.transform.scale[0], data.transform.scale[1],
          data.transform.scale[2]);
    }

    for (TransformComponent lc : data.components.getComponents()) {
      if (lc.getType() == ComponentType.OPACITY) {
        // Opacity values multiply: components of 0.5 and 0.8 take the starting 1.0 down to 0.4.
        opacity = opacity * lc.getValue();
        opacityChanged = true;
      } else {
        lc.apply(transformationState);        // Apply this component.
      }
    }

    // Opacity is pushed only when some component changed it, so a POI without opacity components
    // leaves its node's opacity untouched.
    if (opacityChanged) {
      poiNode.setOpacity(opacity);
    }
    if (data.components.isHidden()) {
      // Only disabling happens here; nothing in update sets the node enabled again.
      poiNode.setEnabled(false);
    }
    setPOITransformation(ptr, transformationState.getTranslation(), transformationState.getRotation(),
        transformationState.getScale(), data.type);
  }

  private final native long alloc();

  private final native void destroy(long driverPtr);

  private final native void delete(long driverPtr);
  
  private final native void setPOITransformation(long driverPtr, float[] translation, float[] rotation,
      float[] scale, int poiType);

}

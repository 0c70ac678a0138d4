/*
 * Java side of a native scene-graph node, held through a long handle from alloc; the private
 * constructor adopts an existing handle instead. Most getters and setters forward to native calls.
 * The renderable is also kept in a Java field, so getRenderable and isLoadingRenderable answer
 * without native code. After destroy zeroes the handle, setEnabled and setRenderable only log an
 * error.
 */
package com.pelvalia.player.scenegraph;

import android.util.Log;

import com.pelvalia.core.rendering.Renderable;
import com.pelvalia.core.scenegraph.Node;
import com.pelvalia.core.scenegraph.drivers.SceneComponent;
import com.pelvalia.core.scenegraph.modifiers.Modifier;
import com.pelvalia.player.rendering.PlaybackListener;
import com.pelvalia.player.rendering.renderable.ThrobberRenderable;

/**
 * This class is the Java component of the native Node implementation.
 */
public class JNINode implements Node {

  private static final String TAG = JNINode.class.getSimpleName();
  private long ptr;
  /**
   * Last renderable set through setRenderable; it is null before any is set and after destroy
   * releases a PlaybackListener.
   */
  private Renderable renderable;

  public JNINode() {
    ptr = alloc();
  }

  private JNINode(long ptr) {
    this.ptr = ptr;
  }

  private native long alloc();

  private native void destroy(long nodePtr);

  private native void setEnabled(long nodePtr, boolean enabled);

  private native void setRenderable(long nodePtr, Renderable renderable);

  public void destroy() {
    if(renderable instanceof PlaybackListener){
      ((PlaybackListener)renderable).destroy();
      // Only PlaybackListener renderables are destroyed and dropped here; other renderables are
      // left as they are.
      renderable = null;
    }
    if (ptr != 0) {
      // Native destroy runs before delete, and zeroing the handle keeps a later destroy or
      // finalize from repeating both.
      destroy(ptr);
      delete(ptr);
      ptr = 0;
    }
  }

  @Override
  protected void finalize() {
    if (ptr != 0) {
      destroy();
    }
  }

  public String getLabel() {
    return getLabel(ptr);
  }

  public Renderable getRenderable() {
    return renderable;
  }

  public boolean isEnabled() {
    return isEnabled(ptr);
  }

  public boolean isLoadingRenderable(){
    // A null renderable and a throbber both count as still loading.
    return renderable == null || renderable instanceof ThrobberRenderable;
  }
  
  public void removeFromParent() {
    removeFromParent(ptr);
  }

  @Override
  public void resetRenderables(){
    if(renderable != null){
      renderable.reset();
    }
  }
  
  public void setDrivers(SceneComponent[] components) {
    setDrivers(ptr, components);
  }

  public void setEnabled(boolean isEnabled) {
    if (ptr == 0) {
      Log.e(TAG, "Use of JNINode after destoy");
    } else {
      setEnabled(ptr, isEnabled);
    }
  }

  public void setLabel(String label) {
    setLabel(ptr, label);
  }

  public void setModifiers(Modifier[] modifiers) {
    setModifiers(ptr, modifiers);
  }

  public void setRenderable(Renderable renderable) {
    if (ptr == 0) {
      Log.e(TAG, "Use of JNINode after destoy");
    } else {
      // The Java field and the native node receive the same renderable.
      this.renderable = renderable;
      setRenderable(ptr, renderable);
    }
  }
  
  protected void visibilityChanged(boolean shouldBeVisible){

  }
  
  private native void delete(long nodePtr);

  private native String getLabel(long nodePtr);

  private native boolean isEnabled(long nodePtr);

  private native void removeFromParent(long nodePtr);

  private native void setDrivers(long nodePtr, SceneComponent[] components);

  private native void setLabel(long nodePtr, String label);

  private native void setModifiers(long nodePtr, Modifier[] modifiers);

}

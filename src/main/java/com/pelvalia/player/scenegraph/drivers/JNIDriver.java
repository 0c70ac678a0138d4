package com.pelvalia.player.scenegraph.drivers;

import com.pelvalia.core.scenegraph.drivers.SceneComponent;

/**
 * This class is the Java component of a native driver implementation. Subclasses supply
 * the transformation.
 */
public abstract class JNIDriver implements SceneComponent {

  /**
   * Allocated in the constructor; destroy releases resources, and finalize frees the native
   * object.
   */
  private long ptr;
  public JNIDriver(){
    ptr = alloc();
  }
  
  private final native long alloc();
  
  private final native void delete(long driverPtr);
  
  private final native void destroy(long driverPtr);
  
  /**
   * May be called while the object is still referenced; delete waits for finalize.
   */
  public void destroy(){
    destroy(ptr);
  }
  
  @Override
  protected void finalize() {
    delete(ptr);
  }
  
  protected abstract float[] transform();
  
}

/*
 * Builds a native spinner renderable around a textured child. The constructor decodes the image
 * resource, wraps it in a textured renderable, passes that child and a size to native alloc, and
 * then destroys the Java-side child. The two-argument constructor uses the spinner resource at
 * size 1.0, and touch is never handled.
 */
package com.pelvalia.player.rendering.renderable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;

import com.pelvalia.core.rendering.PickResult;
import com.pelvalia.core.rendering.Renderable;
import com.pelvalia.core.rendering.opengl.shaders.GenericShaderManager;
import com.pelvalia.player.ResourceIds;
import com.pelvalia.player.rendering.ImageTexture;
import com.pelvalia.player.rendering.RenderableManager;

public class ThrobberRenderable implements Renderable {
  
  private long ptr;

  public ThrobberRenderable(Context context, int resource, float size, GenericShaderManager shaderManager) {
    Bitmap spinnerImage = BitmapFactory.decodeResource(context.getResources(), resource);
    Renderable renderable = RenderableManager.createTexturedRenderable(new ImageTexture(spinnerImage), shaderManager, true);
    ptr = alloc(renderable, size);
    // The child is destroyed as soon as alloc returns, so this object keeps no Java reference to
    // release later.
    renderable.destroy();
  }
  
  public ThrobberRenderable(Context context, GenericShaderManager shaderManager){
    this(context, ResourceIds.layar_spinner, 1.0f, shaderManager);
  }
  
  
  private native long alloc(Renderable child, float size);

  @Override
  public void reset() {
    reset(ptr);
  }
  
  private native void reset(long ptr);
  
  @Override
  public boolean isTouchSupported() {
    return false;
  }

  @Override
  public boolean handleTouch(MotionEvent event, PickResult pickResult) {
    return false;
  }

  @Override
  public void destroy() {
    delete(ptr);
    // Zeroing the handle lets finalize skip its delete after an explicit destroy.
    ptr = 0;
  }

  @Override
  protected void finalize() {
    if(ptr != 0)
      delete(ptr);
  }
  
  private native void delete(long ptr);

}

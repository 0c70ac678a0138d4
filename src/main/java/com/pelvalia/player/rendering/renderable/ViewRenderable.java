/*
 * Renders an Android View into a bitmap and uploads it as a texture to a native renderable.
 * drawRunnable, posted to uiHandler, draws the view into the canvas on the UI thread and raises
 * newFrameDrawn. The render side calls preRender, which uploads the bitmap when that flag is set,
 * clears it and posts the next draw, so drawing and uploading alternate. initializeView creates
 * and lays out the view through the abstract createView.
 */
package com.pelvalia.player.rendering.renderable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.pelvalia.core.rendering.PickResult;
import com.pelvalia.core.rendering.Renderable;
import com.pelvalia.core.rendering.opengl.shaders.GenericShaderManager;
import com.pelvalia.player.rendering.PlaybackListener;

public abstract class ViewRenderable implements PlaybackListener {
  
  private static final String TAG = ViewRenderable.class.getSimpleName();
  
  private long ptr;
  private Bitmap bitmap;
  
  Canvas canvas;
  View view;
  private boolean textureReady;
  /**
   * Volatile because the UI thread sets it while the render thread reads and clears it; while it
   * is true, drawRunnable skips drawing, so the bitmap is not overwritten before upload.
   */
  volatile boolean newFrameDrawn;
  private Handler uiHandler;

  private Runnable drawRunnable = new Runnable(){
    @Override
    public void run() {
      if(newFrameDrawn){
        return;
      }
      view.draw(canvas);
      newFrameDrawn = true;
    }
  };
  Paint paint;
  Context context;

  protected int pixelWidth;

  protected int pixelHeight;

  public ViewRenderable(Context context, Handler uiHandler, int pixelWidth, int pixelHeight,
      GenericShaderManager shaderManager, Renderable viewRenderable) {
    ptr = alloc(shaderManager, viewRenderable);
    this.pixelWidth = pixelWidth;
    this.pixelHeight = pixelHeight;
    // Example: a 512 by 256 view gives an aspect ratio of 2.0; the float cast avoids integer
    // division, which would give 0 for 256 by 512.
    setAspectRatio(ptr, (float) pixelWidth / pixelHeight);
    bitmap = Bitmap.createBitmap(pixelWidth, pixelHeight, Bitmap.Config.ARGB_8888);
    canvas = new Canvas(bitmap);
    paint = new Paint();
    this.context = context;
    this.uiHandler = uiHandler;
  }

  private native long alloc(GenericShaderManager shaderManager, Renderable viewRenderable);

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
  
  protected boolean preRender(){
    if(newFrameDrawn){
      updateTexture(ptr, bitmap);
      newFrameDrawn = false;
      textureReady  = true;
      // The next draw is posted only after the upload has finished and the flag is cleared, so the
      // UI thread does not draw into the bitmap while updateTexture reads it.
      uiHandler.post(drawRunnable);
    }
    // Returns true from the first upload onward, so callers can skip rendering until a frame
    // exists.
    return textureReady;
  }
  
  
  private native void setAspectRatio(long ptr, float aspectRatio);
  
  private native void updateTexture(long ptr, Bitmap texture);


  protected void visibilityChanged(boolean shouldBeVisible) {
  }

  @Override
  public void destroy() {
    destroy(ptr);
  }

  @Override
  protected void finalize() {
    delete(ptr);
  }
  
  private native void delete(long ptr);

  private native void destroy(long ptr);

  protected void initializeView() {
    uiHandler.post(new Runnable() {
      
      @Override
      public void run() {
        view = createView(context);
        view.layout(0, 0, pixelWidth, pixelHeight);
        // This draw is queued after the view has been created and laid out at the bitmap's pixel
        // size.
        uiHandler.post(drawRunnable);
      }
    });
    uiHandler.post(drawRunnable);
  }
  protected abstract View createView(Context context);
  
  protected void forceDraw() {
    uiHandler.post(drawRunnable);
  }
}

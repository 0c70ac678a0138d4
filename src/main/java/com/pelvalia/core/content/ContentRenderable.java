package com.pelvalia.core.content;

import android.view.MotionEvent;

import com.pelvalia.core.animation.TransformationState;

import javax.microedition.khronos.opengles.GL10;

/**
 * Content drawn for a POI; render() receives a TransformationState that the implementation may
 * change.
 */
public interface ContentRenderable {
    /**
     * Values returned by getScaleMode().
     */
    public static final int SCALE_MODE_NONE = 0;
    public static final int SCALE_MODE_SIZE = 1;
    public static final int SCALE_MODE_ICON = 2;
    
    /**
     * @return Whether this ContentRenderable is a loading renderable (i.e. a placeholder).
     */
    public boolean isLoadingRenderable();
    
    /**
     * Return 2 for Icon mode, 1 for size mode, and 0 for no scaling.
     * 
     * @return The scaling mode
     */
    public int getScaleMode();
    
    /**
     * Reference size used together with the scale mode; the 2D renderables shown return 1.
     */
    public float getContentSize();
    
    /**
     * Intersect the RenderableContent with a ray
     * 
     * @param near Near point of the ray
     * @param far Far point of the ray
     */
    public float intersect(float[] near, float[] far, TransformationState transformationState);
    
    /**
     * Do the rendering. Uses the gl object only for drawing.
     * 
     * @param gl GL object for drawing
     * @param transformationState Transformations to apply, used by the renderer.
     * @param opacity Opacity of the content
     * @param brightness The brightness level should be within the range 0..1, where 1 is full
     *            brightness.
     * @param focused True if the label is in focus, false otherwise
     * @param variant The rendering variant
     */
    public void render(GL10 gl, TransformationState transformationState, float opacity,
            float brightness, boolean focused, int variant);

    public boolean isBillboard();
    
    public boolean isUprightInGeo();
    
    /**
     * @return true, if the content renderable is touch-enabled
     */
    public boolean isTouchEnabled();
    
    /**
     * Called when the renderables received a touch event.
     * 
     * @return true, if the event has been handled.
     */
    public boolean onTouchEvent(MotionEvent event);
    
    /**
     * Free resources held by the renderable.
     */
    public void clearResources();
    
    /**
     * Make the renderable visible or invisible.
     */
    public void setVisibile(boolean visible);

    /**
     * Marks GL textures as stale so they are rebuilt on the next render.
     */
    void resetTextures();
}

/*
 * Buffering indicator. It draws a square background image, then a quarter-size loader image on top
 * that spins once every THROBBER_SPEED milliseconds. Hit testing goes to the background, texture
 * resets reach both images, and touch and visibility are ignored.
 */
package com.pelvalia.core.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;

import com.pelvalia.R;
import com.pelvalia.core.animation.TransformationState;

import javax.microedition.khronos.opengles.GL10;

public class BufferingRenderable implements ContentRenderable {
    /**
     * Milliseconds per full turn of the loader.
     */
    private static final int THROBBER_SPEED = 2000;
    private ImageRenderable loaderRenderable;
    private ImageRenderable backgroundRenderable;

    public BufferingRenderable(Context context) {
        // Load the buffering background
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.video_bg);
        backgroundRenderable = new ImageRenderable(bm);
        // Load the loader
        Bitmap bm2 = BitmapFactory.decodeResource(context.getResources(), R.drawable.loader);
        loaderRenderable = new ImageRenderable(bm2);
    }
    
    @Override
    public boolean isLoadingRenderable() {
        return false;
    }

    @Override
    public int getScaleMode() {
        return SCALE_MODE_SIZE;
    }

    @Override
    public float getContentSize() {
        // Should be a square
        return 1;
    }

    @Override
    public float intersect(float[] near, float[] far, TransformationState transformationState) {
        return backgroundRenderable.intersect(near, far, transformationState);
    }

    @Override
    public void render(GL10 gl, TransformationState transformationState, float opacity,
            float brightness, boolean focused, int variant) {
        // First render the background of the loader
        backgroundRenderable.render(gl, transformationState, opacity, brightness, focused, variant);
        
        // The rotation of the loader
        float angle = 360f * (System.currentTimeMillis() % THROBBER_SPEED) / (float) THROBBER_SPEED;
        
        // The angle runs from 0 to 360 over each 2000 ms window of the wall clock, so 500 ms in
        // gives 90 degrees, applied negatively around z. These calls change the caller's state
        // only after the background has drawn with it. Their order does not matter, because apply
        // always translates, then rotates, then scales. The 0.0005 z offset puts the loader in
        // front of the background.
        transformationState.scale(0.25f, 0.25f, 0.25f);
        transformationState.rotate(-angle, 0, 0, 1);
        transformationState.translate(0, 0, 0.0005f);

        loaderRenderable.render(gl, transformationState, opacity, brightness, focused, variant);
    }

    @Override
    public boolean isBillboard() {
        return false;
    }

    @Override
    public boolean isTouchEnabled() {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean isUprightInGeo() {
        return false;
    }

    @Override
    public void clearResources() {
        //Default implementation - don't do anything
    }

    @Override
    public void setVisibile(boolean visibile) {
        //Visibility is ignored
    }

    @Override
    public void resetTextures() {
        backgroundRenderable.resetTextures();
        loaderRenderable.resetTextures();
    }
}

/*
 * Wraps a Layar3DModel in a ModelRenderer so it can be drawn, hit-tested and freed as POI content.
 * The model's animation starts on the first visible render and is stopped by clearResources, after
 * which the next render starts it again. Hiding it with setVisibile skips drawing without stopping
 * the animation.
 */
package com.pelvalia.core;

import android.view.MotionEvent;

import com.pelvalia.core.animation.TransformationState;
import com.pelvalia.core.content.ContentRenderable;
import com.pelvalia.core.l3d.Layar3DModel;
import com.pelvalia.util.MathUtil;

import javax.microedition.khronos.opengles.GL10;

/**
 * A POI's 3-D model as content: drawn by ModelRenderer, in the size the model gives itself.
 */
public class ModelRenderable implements ContentRenderable {

    private final ModelRenderer mRenderer;
    private boolean mVisible = true;
    /**
     * Whether startAnimation has been called without a matching stopAnimation.
     */
    private boolean mAnimating;

    public ModelRenderable(Layar3DModel model) {
        mRenderer = new ModelRenderer(model);
    }

    public boolean isLoadingRenderable() {
        return false;
    }

    public int getScaleMode() {
        return SCALE_MODE_NONE;
    }

    public float getContentSize() {
        return 1;
    }

    /**
     * Hits the model where the ray crosses its bounding box's middle plane, as the 2-D content is
     * hit on its quad.
     */
    public float intersect(float[] near, float[] far, TransformationState transformationState) {
        // World matrix: identity with the POI's transformation state applied, the same state
        // render applies to GL.
        float[] transform = new float[16];
        MathUtil.matrixIdentity(transform);
        transformationState.apply(transform);
        float[] min = mRenderer.boundingBoxMin;
        float[] max = mRenderer.boundingBoxMax;
        // The plane runs halfway through the box in z; e.g. a box from z 0 to z 2 gives z = 1 for
        // all four corners.
        float z = (min[2] + max[2]) / 2;
        float[][] corners = {{min[0], min[1], z, 1}, {max[0], min[1], z, 1}, {min[0], max[1], z, 1}, {max[0], max[1], z, 1}};
        float[][] world = new float[4][4];
        for (int i = 0; i < 4; i++) {
            MathUtil.matrixVectorMultiply(transform, corners[i], world[i]);
        }
        return MathUtil.rayIntersectsPlane(near, far, world);
    }

    public void render(GL10 gl, TransformationState transformationState, float opacity, float brightness,
            boolean focused, int variant) {
        if (!mVisible) {
            return;
        }
        // Started lazily, so content that is never rendered while visible never starts its
        // animation.
        if (!mAnimating) {
            mRenderer.startAnimation();
            mAnimating = true;
        }
        // Push and pop keep the POI's transform from affecting what is drawn next.
        gl.glPushMatrix();
        transformationState.apply(gl);
        mRenderer.draw(gl, opacity);
        gl.glPopMatrix();
    }

    public boolean isBillboard() {
        return false;
    }

    public boolean isUprightInGeo() {
        return true;
    }

    public boolean isTouchEnabled() {
        return false;
    }

    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public void clearResources() {
        if (mAnimating) {
            mRenderer.stopAnimation();
            mAnimating = false;
        }
    }

    public void setVisibile(boolean visible) {
        mVisible = visible;
    }

    public void resetTextures() {
        mRenderer.reloadTextures();
    }
}

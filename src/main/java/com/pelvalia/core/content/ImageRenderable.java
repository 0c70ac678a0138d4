/*
 * Uploads a bitmap as a linear-filtered, edge-clamped GL texture for the 2-D renderable base,
 * whose width comes from the bitmap's aspect ratio.
 */
package com.pelvalia.core.content;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

/**
 * A bitmap on the unit square, as wide as its aspect ratio. The bitmap is scaled to a power of two
 * for the texture.
 */
public class ImageRenderable extends Abstract2DRenderable {

    private final Bitmap mBitmap;

    public ImageRenderable(Bitmap bitmap) {
        // Width over height; e.g. a 200 x 100 bitmap gives 2.
        super((float) bitmap.getWidth() / bitmap.getHeight());
        mBitmap = bitmap;
        visible = true;
    }

    @Override
    protected void initTexture(GL10 gl) {
        int[] textures = new int[1];
        gl.glGenTextures(1, textures, 0);
        textureId = textures[0];
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        // Clamping keeps the texture from repeating past its edges.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        Bitmap texture = mBitmap;
        // Only a side that is not a power of two causes a scaled copy; e.g. 256 x 128 is uploaded
        // as it is, while mBitmap always keeps the unscaled original.
        if (!isPower2(width) || !isPower2(height)) {
            texture = Bitmap.createScaledBitmap(mBitmap, roundToPower2(width), roundToPower2(height), true);
        }
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, texture, 0);
    }

    @Override
    public boolean isLoadingRenderable() {
        return false;
    }
}

/*
 * Draws a streamed POI as an icon for its category, using textures held in a shared
 * StreamTextureManager. Each frame drawObject prepares that texture and picks the icon scale.
 * getIconTextureId and getIconScale then report these values.
 */
package com.pelvalia.core;

import android.content.Context;

import com.pelvalia.data.spotlight.StreamPOI;

import javax.microedition.khronos.opengles.GL10;

/**
 * Implementation of {@link POIRenderer} which draws POIs using their category images.
 *
 */
public class SpotlightPOIRenderer extends POIRenderer {

    private float scale = 1f;
    final int category;
    
    private final StreamTextureManager tm;
    
    public SpotlightPOIRenderer(Context context, StreamPOI poi, StreamTextureManager tm) {
        super(context, poi, false);
        this.tm = tm;
        this.category = poi.category;
    }

    @Override
    protected float intersect(float[] source, float[] direction, boolean focusOnly, float minDist) {
        // Always reports -1 as the intersection result.
        return -1;
    }

    
    /**
     * {@inheritDoc} Additionally sets current icon texture of {@link StreamTextureManager}.
     */
    @Override
    protected boolean drawObject(GL10 gl, boolean noTextures, float dist, boolean hasFocus) {
        // The texture is initialised on every draw call with the current GL context. The scale is
        // 1.0 when focused and 0.8 otherwise.
        tm.initTexture(category, gl);
        scale = hasFocus ? 1.0f : 0.8f;
        return false;
    }

    @Override
    public int getIconTextureId() {
        return tm.getTextureId(category);
    }

    @Override
    public float getIconScale() {
        return scale;
    }

}

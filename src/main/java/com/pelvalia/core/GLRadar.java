/*
 * Draws the radar as a 2-D overlay. draw switches to an orthographic projection in pixels, places
 * the portrait or landscape background in the top-left corner and a spot for each POI within the
 * range, then restores both matrices. setScreenSize and setRotation must have been called before
 * draw, since the projection and the choice of background come from them. init reloads the
 * textures after a surface change.
 */
package com.pelvalia.core;

import android.content.Context;

import com.pelvalia.App;
import com.pelvalia.R;

import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * The radar in the camera view's corner: the POIs within the layer's range as spots around the
 * user, turned with the direction the device faces.
 */
public class GLRadar {

    /**
     * Sizes in density-independent pixels; each is multiplied by the density given to the
     * constructor.
     */
    private static final float RADAR_SIZE = 72;
    private static final float SPOT_SIZE = 6;
    private static final float MARGIN = 5;

    private final ImageRenderer mPortrait;
    private final ImageRenderer mLandscape;
    private final ImageRenderer mSpot;
    private final float mDensity;
    private int mWidth;
    private int mHeight;
    private int mRotation;

    public GLRadar(Context context, float density) {
        mDensity = density;
        float size = RADAR_SIZE * density;
        mPortrait = new ImageRenderer(context, size, size, R.drawable.radar_portrait);
        mLandscape = new ImageRenderer(context, size, size, R.drawable.radar_landscape);
        mSpot = new ImageRenderer(context, SPOT_SIZE * density, SPOT_SIZE * density, R.drawable.radar_poi);
    }

    /** A new GL surface: the textures are loaded again. */
    public void init(GL10 gl) {
        mPortrait.resetTextures();
        mLandscape.resetTextures();
        mSpot.resetTextures();
    }

    public void setScreenSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void setRotation(int rotation) {
        mRotation = rotation;
    }

    public void draw(GL10 gl, List<POIRenderer> renderers, int scope) {
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glOrthof(0, mWidth, 0, mHeight, -1, 1);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();

        float size = RADAR_SIZE * mDensity;
        float cx = size / 2;
        // The ortho origin is the bottom-left corner, so mHeight minus half the size centres the
        // radar in the top-left corner; e.g. 72 px on a 1280 px tall view gives centre (36, 1244).
        float cy = mHeight - size / 2;
        // Even rotation values pick the portrait background, odd ones the landscape one.
        ImageRenderer background = mRotation % 2 == 0 ? mPortrait : mLandscape;
        background.setPosition(cx, cy, 0);
        background.draw(gl);

        // A POI at the layer's range lands on this radius; e.g. with density 1 and scope 1500 the
        // radius is 31, so a POI 750 m east sits 15.5 px from the centre before the turn.
        float radius = size / 2 - MARGIN * mDensity;
        double heading = Math.toRadians(App.getSensorHelper().getCurrentDirection());
        float cos = (float) Math.cos(heading);
        float sin = (float) Math.sin(heading);
        for (POIRenderer renderer : renderers) {
            // POIs whose getDisplayPart for this range is negative get no spot.
            if (renderer.poi.getDisplayPart(scope) < 0) {
                continue;
            }
            // East and north of the user, turned so that the facing direction points up.
            float x = renderer.poi.x * radius / scope;
            float y = renderer.poi.y * radius / scope;
            mSpot.setPosition(cx + x * cos - y * sin, cy + x * sin + y * cos, 0);
            mSpot.draw(gl);
        }

        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glPopMatrix();
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glPopMatrix();
    }
}

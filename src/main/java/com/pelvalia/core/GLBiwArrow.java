package com.pelvalia.core;

import android.content.Context;
import android.opengl.GLU;

import com.pelvalia.R;

import javax.microedition.khronos.opengles.GL10;

/**
 * The arrow from the brief-info window at the bottom of the camera view up to the focused POI.
 * The window is taller while its action rows show, and shorter when it shows a title only.
 */
public class GLBiwArrow {

    /** How many action rows the brief-info window shows under its title. */
    public static int BIW_MENU_ROWS_SHOWING = 0;

    /**
     * Static, so it is shared by every arrow. It is set through enableTitleOnlyOffset and
     * disableTitleOnlyOffset.
     */
    private static boolean sTitleOnlyOffset = false;

    private static final float ARROW_WIDTH = 24;
    private static final float ROW_HEIGHT = 48;

    private final ImageRenderer mArrow;
    private final float mDensity;
    private final float mBiwHeight;
    /**
     * The viewport for gluProject: x and y stay 0, and width and height come from
     * onSurfaceChanged.
     */
    private final int[] mView = new int[4];
    /**
     * Window coordinates from gluProject: x and y measured from the bottom-left in pixels, then
     * depth.
     */
    private final float[] mWindow = new float[4];

    public GLBiwArrow(Context context, float density) {
        mDensity = density;
        mBiwHeight = context.getResources().getDimension(R.dimen.ar_biw_top_height);
        mArrow = new ImageRenderer(context, ARROW_WIDTH * density, 1, R.drawable.biw_arrow_mask);
        int color = context.getResources().getColor(R.color.briefinfo_arrow);
        // The colour is an ARGB int. Alpha is dropped, and each channel is scaled to 0..1.
        mArrow.setColor(((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f);
    }

    public static void enableTitleOnlyOffset() {
        sTitleOnlyOffset = true;
    }

    public static void disableTitleOnlyOffset() {
        sTitleOnlyOffset = false;
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mView[2] = width;
        mView[3] = height;
    }

    public void resetTextures() {
        mArrow.resetTextures();
    }

    public void draw(GL10 gl, POIRenderer renderer, float[] projection, float[] modelView, int rotation) {
        float[] position = renderer.transformationState.getTranslation();
        GLU.gluProject(position[0], position[1], position[2], modelView, 0, projection, 0, mView, 0, mWindow, 0);
        if (mWindow[2] >= 1) {
            return; // behind the viewer
        }
        // The height of the window's top edge. For example, with 2 rows showing at density 1.5 it
        // is 2 * 48 * 1.5 = 144 px above mBiwHeight. Title-only mode leaves the rows out.
        float top = mBiwHeight + (sTitleOnlyOffset ? 0 : BIW_MENU_ROWS_SHOWING * ROW_HEIGHT * mDensity);
        float length = mWindow[1] - top;
        // The POI is at or below the window's top, so there is no arrow to draw.
        if (length <= 0) {
            return;
        }
        // A pixel orthographic projection with y up, matching gluProject's window coordinates.
        // Both matrices are pushed here and popped below, so the caller's 3-D matrices come back
        // unchanged.
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glOrthof(0, mView[2], 0, mView[3], -1, 1);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        // A strip from the window's top edge, below the POI, up to the POI.
        gl.glTranslatef(mWindow[0], top + length / 2, 0);
        // The arrow image is 1 unit high, so scaling by length makes it span exactly from top to
        // the POI.
        gl.glScalef(1, length, 1);
        mArrow.draw(gl);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glPopMatrix();
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glPopMatrix();
    }
}

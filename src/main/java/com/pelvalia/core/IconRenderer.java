package com.pelvalia.core;

import com.pelvalia.util.MathUtil;
import com.pelvalia.util.OrientedBoundingBox;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class IconRenderer {
    private static final String TAG = "layar.IconRenderer";
    private static final float SCALE_50M = 16;
    private static final float SCALE_RANGE = 12.5f;
    private static final int THROBBER_SPEED = 2000;

    private final FloatBuffer mVertexBuffer;
    private final FloatBuffer mTextureBuffer;

    public IconRenderer() {
        // A unit quad in the x-z plane (x from -0.5 to 0.5, z from 0 to 1, y = 0) drawn as a
        // 4-vertex triangle strip.
        float vertices[] = {
        // @off
            -0.5f, 0.0f, 0.0f, 0.5f, 0.0f, 0.0f, -0.5f, 0.0f, 1.0f, 0.5f, 0.0f, 1.0f
        // @on
        };

        // The v coordinate is flipped so the top of the image lands at z = 1.
        float textureCoordinates[] = {
        // @off
            0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f
        // @on
        };

        // GL pointer calls need direct buffers in native byte order, at 4 bytes per float.
        ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        mVertexBuffer = vbb.asFloatBuffer();
        mVertexBuffer.put(vertices);
        // The position is reset so GL reads from the first element.
        mVertexBuffer.position(0);

        ByteBuffer tbb = ByteBuffer.allocateDirect(textureCoordinates.length * 4);
        tbb.order(ByteOrder.nativeOrder());

        mTextureBuffer = tbb.asFloatBuffer();
        mTextureBuffer.put(textureCoordinates);
        mTextureBuffer.position(0);
    }

    public float draw(GL10 gl, POIRenderer renderer, float scaleRange, float activeRange,
            float opacity) {
        float scale = 1;

        // the scale grows linearly up to 50 m, then interpolates towards the
        // scale at the range
        scale = scaleRange / SCALE_RANGE;
        if (renderer.mPoi.geodistance <= 50) {
            scale = (renderer.mPoi.geodistance / 50.0f) * SCALE_50M;
        } else {
            scale = SCALE_50M + (scale - SCALE_50M) * (renderer.mPoi.geodistance - 50)
                    / (scaleRange - 50);
        }
        // Any activeRange other than 1 overrides distance entirely. For example, 400 gives 20.
        if (activeRange != 1) {
            scale = activeRange / 20f;
        }
        // lower limit of half the 50 m scale
        if (scale < (SCALE_50M / 2.0f)) {
            scale = (SCALE_50M / 2.0f);
        }

        // Scale and rotation accumulate on the renderer's transformationState, which is applied
        // inside the pushed matrix below.
        renderer.transformationState.scale(scale, scale, scale);
        renderer.transformationState.rotate(-renderer.mPoi.bearing, 0, 0, 1);

        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glDisable(GL10.GL_CULL_FACE);

        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTextureBuffer);

        gl.glPushMatrix();
        gl.glColor4f(1, 1, 1, opacity);
        renderer.transformationState.apply(gl);
        if (renderer.showThrobber) {
            // do the rotation at the center of the POI
            float angle = (360f * (System.currentTimeMillis() % THROBBER_SPEED) / (float) THROBBER_SPEED);
            gl.glTranslatef(0, 0, 0.5f);
            gl.glRotatef(angle, 0, 1, 0);
            gl.glTranslatef(0, 0, -0.5f);
        }
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glPopMatrix();

        // Reset opacity
        gl.glColor4f(1, 1, 1, 1);

        return scale;
    }

    /**
     * Draw loading icon used by full-texture layers while waiting for their
     * texture to load
     */
    public float drawFTThrobber(GL10 gl, POIRenderer renderer, float scaleRange, float activeRange,
            float opacity) {
        float scale = scaleRange;

        renderer.transformationState.scale(scale, scale, scale);
        // Turns the quad upright about x and shifts it down by half its scale.
        renderer.transformationState.rotate(-90, 1, 0, 0);
        renderer.transformationState.translate(0, -scale / 2, 0);

        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glColor4f(1, 1, 1, opacity);
        gl.glDisable(GL10.GL_CULL_FACE);

        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTextureBuffer);

        gl.glPushMatrix();
        renderer.transformationState.apply(gl);
        float angle = (360f * (System.currentTimeMillis() % THROBBER_SPEED) / (float) THROBBER_SPEED);
        gl.glTranslatef(0, 0, 0.5f);
        gl.glRotatef(angle, 0, 1, 0);
        gl.glTranslatef(0, 0, -0.5f);

        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        // double throbber
        gl.glPushMatrix();
        // The second quad is 1.2 times larger and turns the other way at twice the speed, about a
        // pivot offset by -0.1 in y.
        gl.glTranslatef(0, -0.1f, 0.5f);
        // scale up so the inner one shows
        gl.glScalef(1.2f, 1.2f, 1.2f);
        // rotate surrounding throbber
        gl.glRotatef(2 * angle, 0, -1, 0);
        gl.glTranslatef(0, 0.1f, -0.5f);

        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glPopMatrix();

        gl.glPopMatrix();

        // Reset opacity
        gl.glColor4f(1, 1, 1, 1);

        return scale;
    }

    /**
     * Tests the ray given by 'near' and 'far' against the bounding box of the
     * icon and returns the result of the nearest ray intersection.
     * 
     * @param near
     *            is the point on the near plane
     * @param far
     *            is the point on the far plane
     * @param renderer
     *            current renderer
     */
    public float intersect(float near[], float far[], POIRenderer renderer) {
        float m[] = new float[16];
        float v[][] = new float[4][4];
        float vw[][] = new float[8][4];
        float dir[] = new float[3];

        MathUtil.matrixIdentity(m);
        renderer.transformationState.apply(m);

        // the icon corners in the POI frame, transformed by the renderer's
        // transformation
        v[0][0] = -0.5f;
        v[1][0] = 0.5f;
        v[2][0] = -0.5f;
        v[3][0] = 0.5f;

        v[0][1] = 0.0f;
        v[1][1] = 0.0f;
        v[2][1] = 0.0f;
        v[3][1] = 0.0f;

        v[0][2] = 0.0f;
        v[1][2] = 0.0f;
        v[2][2] = 1.0f;
        v[3][2] = 1.0f;

        v[0][3] = 1.0f;
        v[1][3] = 1.0f;
        v[2][3] = 1.0f;
        v[3][3] = 1.0f;

        // transform the box vertices and calculate their aabb
        float mins[] = new float[3];
        float maxs[] = new float[3];

        for (int i = 0; i < 4; ++i) {
            MathUtil.matrixVectorMultiply(m, v[i], vw[i]);
            for (int c = 0; c < 3; ++c) {
                // The first corner seeds min and max, so the arrays' zero start values never
                // count.
                if (i == 0 || vw[i][c] < mins[c]) {
                    mins[c] = vw[i][c];
                }
                if (i == 0 || vw[i][c] > maxs[c]) {
                    maxs[c] = vw[i][c];
                }
            }
        }

        // The box is axis-aligned around the transformed corners, so it can be larger than the
        // rotated quad itself.
        OrientedBoundingBox box = new OrientedBoundingBox(mins, maxs);
        // The ray runs from near towards far, with a unit-length direction.
        MathUtil.vectorSubstract(far, near, dir);
        MathUtil.vectorNormalize(dir);

        return box.nearestRayIntersection(near, dir);
    }
}

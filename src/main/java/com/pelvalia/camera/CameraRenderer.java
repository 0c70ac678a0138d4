package com.pelvalia.camera;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the camera's newest frame as the background: a quad over the whole view, textured with the
 * frame that CameraManager uploads. The caller has loaded the camera correction matrix.
 */
public class CameraRenderer {

    /**
     * The four corners of the view in normalized device coordinates, ordered for a triangle strip:
     * bottom-left, bottom-right, top-left, top-right.
     */
    private static final float[] VERTICES = {-1, -1, 0, 1, -1, 0, -1, 1, 0, 1, 1, 0};
    /**
     * The same corners with t flipped, because image rows start at the top: the bottom-left vertex
     * takes (0, 1).
     */
    private static final float[] TEXTURE = {0, 1, 1, 1, 0, 0, 1, 0};

    private final CameraManager mCameraManager;
    private final FloatBuffer mVertices = buffer(VERTICES);
    private final FloatBuffer mTexture = buffer(TEXTURE);
    private final int[] mTextureId = new int[1];

    public CameraRenderer(CameraManager cameraManager) {
        mCameraManager = cameraManager;
    }

    /** The GL context was lost: the texture is made again on the next draw. */
    public void resetTextures() {
        mTextureId[0] = 0;
    }

    public void draw(GL10 gl) {
        // Zero means there is no texture yet. resetTextures sets it back to zero, so a new GL
        // context gets a fresh texture.
        if (mTextureId[0] == 0) {
            gl.glGenTextures(1, mTextureId, 0);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureId[0]);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        }
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureId[0]);
        // The frame is uploaded into whatever texture is bound, so the bind must come first.
        mCameraManager.uploadCameraTexture();

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertices);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexture);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
    }

    private static FloatBuffer buffer(float[] values) {
        // A direct buffer in native byte order, 4 bytes per float, because GL reads client arrays
        // from native memory.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewound so that GL reads from the first value.
        buffer.put(values).position(0);
        return buffer;
    }
}

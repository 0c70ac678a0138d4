package com.pelvalia.util;

import android.opengl.Matrix;
import android.util.Log;

public class GLUtil {    
    /**
     * Vertical field of view in degrees for the geo view; VIEW_PLANE is derived from it and ZNEAR.
     */
    public static final float FOV = 30;
    private static final float ZFARMIN = 20000f;
    private static final float ZNEAR = .5f;
    public static final float FOV_RAD = (float) Math.toRadians(FOV);
    public static final float VIEW_PLANE = (float) Math.tan(FOV_RAD / 2) / ZNEAR; 

    private static final String TAG = GLUtil.class.getSimpleName();

    public static void setGeoPerspectiveMatrix(float[] matrix, int width, int height, float scope) {
        // The far plane is ten percent past the scope but never below 20000, so a scope of 30000
        // gives 33000.
        glPerspective(matrix, FOV, (float) width / (float) height, 0.5f, Math.max(scope * 1.1f, ZFARMIN));
    }

    /**
     * {@link GLUtil.setCameraPerspectiveMatrix} sets the perspective matrix for the camera view. This
     * should be a perspective matrix that matches the camera intrinsics as closely as possible.
     * 
     * @param matrix
     *            4x4 matrix to write projection matrix to.
     * @param width
     *            Width of the camera view. Must be set to correctly calculate the perspective
     *            projection matrix.
     * @param height
     *            Height of the camera view. Must be set to correctly calculate the perspective
     *            projection matrix.
     * @param fCameraPreviewRatio
     *            The aspect ratio of the camera preview. Must be set to correctly calculate the
     *            perspective projection matrix.
     * 
     */
    public static void setCameraPerspectiveMatrix(float[] matrix, int width, int height, float fCameraPreviewRatio) {
        // Both checks leave the matrix untouched, so callers keep whatever projection it held
        // before.
        if (width == 0 || height == 0) {
            Log.e(TAG, "OpenGL projection matrix could not be set, because surface width and height are not known yet!");
            return;
        }
        
        if (fCameraPreviewRatio == 0.0f) {
            Log.e(TAG, "OpenGL projection matrix could not be set, because camera preview aspect ratio hasn't been set yet!");
            return;
        }
        
        float fScreenRatio = width / (float)height;
        
        // Correct the vertical focal length for the difference between the surface and the
        // camera preview aspect ratios.
        float fVertFOVCorrectionFactor = fScreenRatio / fCameraPreviewRatio;
        // The focal length is taken as 0.96 times the width in pixels; e.g. width 800 gives 768,
        // and with a screen ratio of 1.6 over a preview ratio of 1.333 the correction factor is
        // 1.2 and the vertical value becomes 640.
        float fCorrectedVerticalFOV = 0.96f * width / fVertFOVCorrectionFactor;
        float fVerticalFOV = 0.96f * width;
        
        Log.d(TAG, "Setting OpenGL camera matrix: (" + fVerticalFOV +  ", " + fCorrectedVerticalFOV + ", " + (width/2.0f) + ", " + (height/2.0f) + ")");
        GLUtil.setProjectionMatrixParameters(matrix, 
                                             width, 
                                             height, 
                                             fVerticalFOV, 
                                             fCorrectedVerticalFOV, 
                                             width/2.0f, 
                                             height/2.0f);

    }
    
    public static float extractHeading(float[] matrix) {
        float[] in = { 0, 1, 0, 1 };
        float[] out = new float[4];
        Matrix.multiplyMV(out, 0, matrix, 0, in, 0);
        // Transforms the y axis and measures its angle in the x-y plane, with x negated, returning
        // degrees in the range -180 to 180.
        return (float)Math.toDegrees(Math.atan2(out[1], -out[0]));
    }

    /**
     * Writes a perspective frustum projection into the given matrix, like glFrustum.
     * 
     * @return the given matrix
     */
    private static float[] glFrustrum(float[] matrix, float left, float right, float bottom, float top, float nearZ, float farZ) {
        // Only the non-zero frustum terms are written, so the caller must pass a matrix whose
        // other entries are already zero.
        float x = (2.0f * nearZ) / (right - left);
        float y = (2.0f * nearZ) / (top - bottom);
        float a = (right + left) / (right - left);
        float b = (top + bottom) / (top - bottom);
        float c = -(farZ + nearZ) / (farZ - nearZ); 
        float d = -(2.0f * farZ * nearZ) / (farZ - nearZ);

        matrix[0] = x;    matrix[8] = a;
        matrix[5] = y;    matrix[9] = b;
        matrix[10] = c;   matrix[14] = d;
        matrix[11] = -1f;

        return matrix;
    }
    
    public static float[] glPerspective(float[] matrix, float fov, float aspect, float zNear, float zFar) { 
        // fov is the full vertical angle in degrees; dividing by 360 yields half of it in radians.
        float top = zNear * (float) Math.tan(fov * Math.PI / 360.0);
        float bottom = -top;
        float left = bottom * aspect;
        float right = top * aspect;
        
        return glFrustrum(matrix, left, right, bottom, top, zNear, zFar);
    }

    /**
     * One shared scratch buffer holds M, A, in and out at fixed offsets, so the method is not
     * reentrant and must not be called from two threads at once.
     */
    private static final int TEMP_M_OFFSET = 0;
    private static final int TEMP_A_OFFSET = TEMP_M_OFFSET + 16;
    private static final int TEMP_IN_OFFSET = TEMP_A_OFFSET + 16;
    private static final int TEMP_OUT_OFFSET = TEMP_IN_OFFSET + 4;
    private static final int TEMP_SIZE = TEMP_OUT_OFFSET + 4;

    private static final float[] _tempGluUnProjectData = new float[TEMP_SIZE];

    /**
     * Coordinates inverse transformation.
     * 
     * @param model
     *            the model matrix.
     * @param modelOffset
     *            offset in model matrix.
     * @param proj
     *            the projection matrix.
     * @param projOffset
     *            offset in projection matrix.
     * @param viewportOffset
     *            offset in viewport array.
     * @param xyz
     *            the resulting xyz coordinate.
     * @param offset
     *            offset in xyz array.
     * @return 1 on success, 0 otherwise.
     */
    public static int gluUnProject(float winx, float winy, float winz, float[] model, int modelOffset, float[] proj,
            int projOffset, int[] viewport, int viewportOffset, float[] xyz, int offset) {
        // Transformation matrices
        float[] m = _tempGluUnProjectData;
        float[] A = _tempGluUnProjectData;
        float[] in = _tempGluUnProjectData;

        float[] out = _tempGluUnProjectData;

        // Calculation for inverting a matrix, compute projection x modelview
        // and store in A
        Matrix.multiplyMM(A, TEMP_A_OFFSET, proj, projOffset, model, modelOffset);
        // Now compute the inverse of matrix A
        Matrix.invertM(m, TEMP_M_OFFSET, A, TEMP_A_OFFSET);
        // Transformation of normalized coordinates between -1 and 1
        in[TEMP_IN_OFFSET + 0] = (winx - viewport[viewportOffset + 0]) * 2 / viewport[viewportOffset + 2] - 1.0f;
        in[TEMP_IN_OFFSET + 1] = (winy - viewport[viewportOffset + 1]) * 2 / viewport[viewportOffset + 3] - 1.0f;
        in[TEMP_IN_OFFSET + 2] = 2 * winz - 1.0f;
        in[TEMP_IN_OFFSET + 3] = 1.0f;
        // Objects coordinates
        Matrix.multiplyMV(out, TEMP_OUT_OFFSET, m, 0, in, TEMP_IN_OFFSET);

        // A zero w means the point cannot be mapped back, so xyz is left unchanged and 0 is
        // returned.
        if (out[TEMP_OUT_OFFSET + 3] == 0.0)
            return 0;

        xyz[offset + 0] = out[TEMP_OUT_OFFSET + 0] / out[TEMP_OUT_OFFSET + 3];
        xyz[offset + 1] = out[TEMP_OUT_OFFSET + 1] / out[TEMP_OUT_OFFSET + 3];
        xyz[offset + 2] = out[TEMP_OUT_OFFSET + 2] / out[TEMP_OUT_OFFSET + 3];

        return 1;
    }
    
    private static void setProjectionMatrixParameters(float[] projectionMatrix,
        int screenWidth, int screenHeight, float fx, float fy,
        float cx, float cy) {
      // Uses its own near plane of 10 and far plane of 20000, not the ZNEAR value used for the geo
      // view.
      float zNear = 10.0f;
      float zFar  = 20000.0f;

      float L = 0;
      float R = screenWidth;
      float T = 0;
      float B = screenHeight;

      projectionMatrix[0] = 2 / (R - L) * fx;
      projectionMatrix[1] = 0.0f;
      projectionMatrix[2] = 0.0f;
      projectionMatrix[3] = 0.0f;

      projectionMatrix[4] = 0.0f;
      // Because T is 0 and B is the height, this term is negative, which flips y from screen-down
      // to GL-up.
      projectionMatrix[5] = 2 / (T - B) * fy;
      projectionMatrix[6] = 0.0f;
      projectionMatrix[7] = 0.0f;

      // Moves the principal point cx, cy into normalized coordinates; the centre point gives 0.
      projectionMatrix[8]  = (-2 * cx + R + L) / (R - L);
      projectionMatrix[9]  = (-2 * cy + T + B) / (T - B);
      projectionMatrix[10] = (zFar + zNear) / (zNear - zFar);
      projectionMatrix[11] = -1.0f;

      projectionMatrix[12] = 0.0f;
      projectionMatrix[13] = 0.0f;
      projectionMatrix[14] = -2 * zNear * zFar / (zFar - zNear);
      projectionMatrix[15] = 0.0f;
    }
}

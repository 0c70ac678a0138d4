/*
 * Holds one detection result: a native target id, the timestamp it belongs to, and a 4x4
 * model-view matrix. The constructor copies the caller's matrix and scales the copy by 1000 on all
 * three axes, so later edits to the passed array do not reach it.
 */
package com.pelvalia.tracking;

import android.opengl.Matrix;

public class TargetDetectorResult {

    private int mTargetID;
    private long mTimestamp;
    private float[] mModelViewMatrix; // column major 16 float array

    public TargetDetectorResult(int targetID, long timestamp, float[] modelViewMatrix)
    {
        // set class attributes
        mTargetID = targetID;
        mTimestamp = timestamp;
        mModelViewMatrix = modelViewMatrix.clone();

        // scale the matrix by 1000 on every axis
        float scale = 1000.0f;
        // scaleM works in place on the copy: it multiplies the x, y and z basis columns by 1000
        // and leaves the translation column as it was.
        Matrix.scaleM(mModelViewMatrix, 0, scale, scale, scale);
    }

    public int getTargetID()
    {
        return mTargetID;
    }

    public long getTimestamp()
    {
        return mTimestamp;
    }

    public float[] getModelViewMatrix()
    {
        return mModelViewMatrix;
    }

    @Override
    public String toString()
    {
        String output;
        output = "id = " + mTargetID + "\n";

        return output;
    }
}

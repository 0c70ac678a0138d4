package com.pelvalia.core.animation;

import com.pelvalia.util.MathUtil;

import javax.microedition.khronos.opengles.GL10;

/**
 * Holds base transforms (p*) that reset() copies into the working transforms (f*); animations then
 * accumulate onto the f* arrays each frame.
 */
public class TransformationState implements Cloneable {
    /**
     * Base translation vector.
     */
    private final float[] pTranslation = { 0, 0, 0 };
    
    /**
     * Base scale.
     */
    private final float[] pScale = { 1, 1, 1 };
    
    /**
     * Base rotation matrix.
     */
    private final float[] pRotation = { 1, 0, 0, 0, //
            0, 1, 0, 0, //
            0, 0, 1, 0, //
            0, 0, 0, 1 //
    };

    /**
     * Translation vector with animations applied. See pTranslation for description
     */
    private float[] fTranslation = new float[3];
    /**
     * Scale with animations applied. See pScale for description
     */
    private float[] fScale = new float[3];
    /**
     * Rotation matrix with animations applied. See pRotation for description
     */
    private float[] fRotation = new float[16];
    
    /**
     * Must run before animations update the state, since translate, scale and rotate accumulate
     * onto the f* arrays rather than overwrite them.
     */
    public void reset() {
        //Copy the data of the original matrixes to the final ones
        System.arraycopy(pTranslation, 0, fTranslation, 0, 3);
        System.arraycopy(pScale, 0, fScale, 0, 3);
        System.arraycopy(pRotation, 0, fRotation, 0, 16);
    }
    
    /**
     * Apply the animation offsets to the gl transform.
     */
    public void apply(GL10 gl) {
        // Translate
        gl.glTranslatef(fTranslation[0], fTranslation[1], fTranslation[2]);
        // Rotate
        gl.glMultMatrixf(fRotation, 0);
        //Scale
        gl.glScalef(fScale[0], fScale[1], fScale[2]);
    }

    /**
     * Apply the animation offsets to the matrix given. Should be the same as apply().
     * 
     * @param matrix
     */
    public void apply(float[] matrix) {
        //Translate
        MathUtil.matrixTranslate(matrix, fTranslation[0], fTranslation[1], fTranslation[2]);
        //Rotate
        float[] tmp = new float[16];
        // The product goes into a temporary array and is copied back, so the source matrix is not
        // overwritten while it is still being read.
        MathUtil.matrixMatrixMultiply(matrix, fRotation, tmp);
        System.arraycopy(tmp, 0, matrix, 0, 16);
        //Scale
        MathUtil.matrixScale(matrix, fScale[0], fScale[1], fScale[2]);
    }

    /**
     * Add rotate matrix to the animation state.
     * 
     * @param angle Rotate angle in degrees
     * @param x Rotate around X
     * @param y Rotate around Y
     * @param z Rotate around Z
     */
    public void rotate(float angle, float x, float y, float z) {
        // Rotations compose with whatever rotation is already in fRotation, so their order
        // matters.
        MathUtil.matrixRotate(fRotation, angle, x, y, z);
    }

    /**
     * Add translate to the animation state
     * 
     * @param x Translate offset along X
     * @param y Translate offset along Y
     * @param z Translate offset along Z
     */
    public void translate(float x, float y, float z) {
        fTranslation[0] += x;
        fTranslation[1] += y;
        fTranslation[2] += z;
    }

    /**
     * Add scale to the animation state
     * 
     * @param x Scale along X
     * @param y Scale along Y
     * @param z Scale along Z
     */
    public void scale(float x, float y, float z) {
        // Scales multiply, so two calls of 0.5 leave a scale of 0.25, not 0.
        fScale[0] *= x;
        fScale[1] *= y;
        fScale[2] *= z;
    }

    /**
     * Get the current translation vector (with transformations applied).
     * 
     * @return translation vector {x, y, z}
     */
    public float[] getTranslation() {
        // The live array is returned, so changes made by the caller alter this state.
        return fTranslation;
    }

    public boolean hasUniformScale() {
        return fScale[0] == fScale[1] && fScale[0] == fScale[2];
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        // A deep copy, so a clone can be translated or scaled without touching the original state.
        TransformationState n = new TransformationState();
        System.arraycopy(this.pTranslation, 0, n.pTranslation, 0, 3);
        System.arraycopy(this.pScale, 0, n.pScale, 0, 3);
        System.arraycopy(this.pRotation, 0, n.pRotation, 0, 16);
        System.arraycopy(this.fTranslation, 0, n.fTranslation, 0, 3);
        System.arraycopy(this.fScale, 0, n.fScale, 0, 3);
        System.arraycopy(this.fRotation, 0, n.fRotation, 0, 16);
        
        return n;
    }
}

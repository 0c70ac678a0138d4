package com.pelvalia.core.math;

/**
 * A vector of three floats.
 */
public class Vector3f {

    public float x;
    public float y;
    public float z;

    public Vector3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3f(Vector3f other) {
        this(other.x, other.y, other.z);
    }

    /** Scales this vector in place. */
    public Vector3f mult(float factor) {
        x *= factor;
        y *= factor;
        z *= factor;
        return this;
    }
}

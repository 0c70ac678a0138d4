package com.pelvalia.util;

/**
 * Conversions between Euler angles (radians), 4x4 row-major transformation matrices (as
 * SensorManager.getRotationMatrix fills a 16-element array) and unit quaternions stored
 * w first: {w, x, y, z}.
 * <p>
 * Axes are numbered 0 (x), 1 (y), 2 (z). The matrix of the rotations about axes i, j, k, in that
 * order, is R_k(c) R_j(b) R_i(a), for euler = {a, b, c}.
 */
public class AngleUtils {

    public static void eulerToTransformationMatrix(float[] euler, int i, int j, int k, boolean negateI,
            boolean negateJ, boolean negateK, float[] m) {
        float[] ri = rotation(i, negateI ? -euler[0] : euler[0]);
        float[] rj = rotation(j, negateJ ? -euler[1] : euler[1]);
        float[] rk = rotation(k, negateK ? -euler[2] : euler[2]);
        // ri is applied to a vector first and rk last: m = rk * (rj * ri).
        float[] r = multiply(rk, multiply(rj, ri));
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                // Only the upper-left 3x3 is set from r; the translation and bottom row become 0 0
                // 0 1.
                m[row * 4 + col] = row < 3 && col < 3 ? r[row * 3 + col] : (row == col ? 1 : 0);
            }
        }
    }

    /**
     * The inverse of eulerToTransformationMatrix without negations: euler = {a, b, c} about
     * axes i, j, k.
     */
    public static void transformationMatrixToEuler(float[] m, int i, int j, int k, float[] euler) {
        // s is +1 when j follows i cyclically (0 then 1, 1 then 2, 2 then 0), else -1; it sets the
        // signs that depend on axis order. For x, y, z (0, 1, 2), s = 1 and b = asin(-m[8]).
        float s = (j - i + 3) % 3 == 1 ? 1 : -1;
        // Clamped because rounding can push the term slightly past ±1, where asin gives NaN. b
        // lies in [-π/2, π/2]; at ±π/2 the atan2 terms for a and c are both near zero.
        euler[1] = (float) Math.asin(Math.max(-1, Math.min(1, -s * m[k * 4 + i])));
        euler[0] = (float) Math.atan2(s * m[k * 4 + j], m[k * 4 + k]);
        euler[2] = (float) Math.atan2(s * m[j * 4 + i], m[i * 4 + i]);
    }

    /**
     * Decomposes into rotations about z, then x, then y; euler is filled by axis: {x, y, z}.
     */
    public static void transformationMatrixToEulerZtXtY(float[] m, float[] euler) {
        float[] zxy = new float[3];
        // Axes z, x, y give zxy = {z angle, x angle, y angle}, reordered below into {x, y, z}.
        transformationMatrixToEuler(m, 2, 0, 1, zxy);
        euler[0] = zxy[1];
        euler[1] = zxy[2];
        euler[2] = zxy[0];
    }

    public static void transfMatrixToQuat(float[] m, float[] q) {
        // Only the rotation part is read, at a row stride of 4; translation is ignored.
        float m00 = m[0], m01 = m[1], m02 = m[2];
        float m10 = m[4], m11 = m[5], m12 = m[6];
        float m20 = m[8], m21 = m[9], m22 = m[10];
        float trace = m00 + m11 + m22;
        // With a positive trace, s = 4w. Otherwise the branch is picked by the largest diagonal
        // entry, so s stays well away from zero. For the identity, trace 3 gives s = 4 and q = {1,
        // 0, 0, 0}.
        if (trace > 0) {
            float s = (float) Math.sqrt(trace + 1) * 2;
            q[0] = 0.25f * s;
            q[1] = (m21 - m12) / s;
            q[2] = (m02 - m20) / s;
            q[3] = (m10 - m01) / s;
        } else if (m00 > m11 && m00 > m22) {
            float s = (float) Math.sqrt(1 + m00 - m11 - m22) * 2;
            q[0] = (m21 - m12) / s;
            q[1] = 0.25f * s;
            q[2] = (m01 + m10) / s;
            q[3] = (m02 + m20) / s;
        } else if (m11 > m22) {
            float s = (float) Math.sqrt(1 + m11 - m00 - m22) * 2;
            q[0] = (m02 - m20) / s;
            q[1] = (m01 + m10) / s;
            q[2] = 0.25f * s;
            q[3] = (m12 + m21) / s;
        } else {
            float s = (float) Math.sqrt(1 + m22 - m00 - m11) * 2;
            q[0] = (m10 - m01) / s;
            q[1] = (m02 + m20) / s;
            q[2] = (m12 + m21) / s;
            q[3] = 0.25f * s;
        }
    }

    public static void quatToTransfMatrix(float[] q, float[] m) {
        float w = q[0], x = q[1], y = q[2], z = q[3];
        // q must be a unit quaternion; otherwise the result is not a pure rotation.
        m[0] = 1 - 2 * (y * y + z * z);
        m[1] = 2 * (x * y - z * w);
        m[2] = 2 * (x * z + y * w);
        m[4] = 2 * (x * y + z * w);
        m[5] = 1 - 2 * (x * x + z * z);
        m[6] = 2 * (y * z - x * w);
        m[8] = 2 * (x * z - y * w);
        m[9] = 2 * (y * z + x * w);
        m[10] = 1 - 2 * (x * x + y * y);
        // Translation is cleared and the bottom row set to 0 0 0 1.
        m[3] = m[7] = m[11] = m[12] = m[13] = m[14] = 0;
        m[15] = 1;
    }

    /** 3x3 row-major rotation by angle about one axis. */
    private static float[] rotation(int axis, float angle) {
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        switch (axis) {
        case 0:
            return new float[] {1, 0, 0, 0, c, -s, 0, s, c};
        case 1:
            return new float[] {c, 0, s, 0, 1, 0, -s, 0, c};
        default:
            // Any axis other than 0 or 1 is taken as z.
            return new float[] {c, -s, 0, s, c, 0, 0, 0, 1};
        }
    }

    private static float[] multiply(float[] a, float[] b) {
        float[] r = new float[9];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // r = a * b, both 3x3 row-major.
                r[row * 3 + col] = a[row * 3] * b[col] + a[row * 3 + 1] * b[3 + col] + a[row * 3 + 2] * b[6 + col];
            }
        }
        return r;
    }
}

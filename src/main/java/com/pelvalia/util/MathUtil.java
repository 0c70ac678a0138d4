/*
 * Small 3D math helpers over plain float arrays: vectors are read as x, y, z at indices 0 to 2,
 * and 4×4 matrices as 16 column-major floats passed to android.opengl.Matrix. Most routines write
 * into an array the caller supplies and return nothing. rayIntersectsPlane builds on
 * rayTriangleIntersect, which, like distPointToSegment, is built from the vector routines.
 * gluUnProject alone uses shared static scratch storage.
 */
package com.pelvalia.util;

import android.opengl.Matrix;

public class MathUtil {
  /* Some simple constants */
  public static final String TAG = MathUtil.class.getSimpleName();
  public static final int X = 0;
  public static final int Y = 1;
  public static final int Z = 2;
  public static final int W = 3;

  /**
   * These are offsets into _tempGluUnProjectData: the inverted matrix at 0, projection × model at
   * 16, the input vector at 32 and the output vector at 36, for 40 floats in total.
   */
  private static final int _temp_m = 0;
  private static final int _temp_A = 16;
  private static final int _temp_in = 32;
  private static final int _temp_out = 36;

  /**
   * Every gluUnProject call shares this array, so two threads calling it at once would overwrite
   * each other's intermediate values.
   */
  private static final float[] _tempGluUnProjectData = new float[40];



  /**
   * Each component is read and written on its own, so output may be the same array as lhs or rhs.
   */
  public static final void vectorAdd(final float[] lhs, final float[] rhs, final float[] output) {

    output[X] = lhs[X] + rhs[X];
    output[Y] = lhs[Y] + rhs[Y];
    output[Z] = lhs[Z] + rhs[Z];
  }

  public static final void vectorSubstract(final float[] lhs, final float[] rhs, final float[] output) {
    output[X] = lhs[X] - rhs[X];
    output[Y] = lhs[Y] - rhs[Y];
    output[Z] = lhs[Z] - rhs[Z];
  }

  public static final void vectorMultiply(final float[] a, final float s, final float[] output) {

    output[X] = a[X] * s;
    output[Y] = a[Y] * s;
    output[Z] = a[Z] * s;
  }

  public static final float vectorDotProduct(final float[] a, final float[] b) {
    return (a[X] * b[X]) + (a[Y] * b[Y]) + (a[Z] * b[Z]);
  }

  /**
   * output must differ from a and b, because output[X] is written before a[X] and b[X] are read
   * again for Y and Z.
   */
  public static final void vectorCrossProduct(final float[] a, final float[] b, final float[] output) {
    output[X] = a[Y] * b[Z] - a[Z] * b[Y];
    output[Y] = a[Z] * b[X] - a[X] * b[Z];
    output[Z] = a[X] * b[Y] - a[Y] * b[X];
  }

  public static final float vectorDistance(final float[] a, final float[] b) {
    final float[] c = new float[3];
    vectorSubstract(a, b, c);
    return vectorLength(c);
  }

  public static final float vectorLength(final float[] a) {
    return (float) Math.sqrt(vectorDotProduct(a, a));
  }

  /**
   * The vector is divided in place; a zero-length vector gives 0/0, so every component becomes
   * NaN.
   */
  public static final void vectorNormalize(final float[] v) {
    final float length = vectorLength(v);

    v[X] /= length;
    v[Y] /= length;
    v[Z] /= length;
  }

  /**
   * android.opengl.Matrix leaves the result undefined when output overlaps an input, so pass a
   * separate array; the same holds for matrixVectorMultiply.
   */
  public static final void matrixMatrixMultiply(final float[] lhs, final float[] rhs, final float[] output) {
    Matrix.multiplyMM(output, 0, lhs, 0, rhs, 0);
  }

  public static final void matrixVectorMultiply(final float[] matrix, final float[] vector, final float[] output) {
    Matrix.multiplyMV(output, 0, matrix, 0, vector, 0);
  }

  /**
   * This post-multiplies, matrix = matrix × R, with the angle in degrees about (x, y, z). The
   * product goes to a fresh array and is copied back, because multiplying in place would overlap
   * the inputs.
   */
  public static final void matrixRotate(final float[] matrix, final float angle, final float x, final float y,
      final float z) {

    final float[] temp = new float[16];
    final float[] output = new float[16];

    Matrix.setRotateM(temp, 0, angle, x, y, z);
    Matrix.multiplyMM(output, 0, matrix, 0, temp, 0);
    System.arraycopy(output, 0, matrix, 0, 16);
  }

  /**
   * w = sqrt(1 + trace) / 2, and the off-diagonal differences are divided by 4w; for the identity,
   * a trace of 3 gives w = 1 and x = y = z = 0. If 1 + trace ≤ 0, the result is NaN or infinite.
   * Arrays not of length 4 are left untouched.
   */
  public static final void quaternionFromMatrix(final float[] quaternion, final float[] matrix) {
    if (quaternion.length == 4) {
      // > Calculate w component first
      quaternion[3] = (float) Math.sqrt(1f + matrix[0] + matrix[5] + matrix[10]) / 2f;
      final float w4 = quaternion[3] * 4f;

      // > Calculate the rest
      quaternion[0] = (matrix[6] - matrix[9]) / w4;
      quaternion[1] = (matrix[8] - matrix[2]) / w4;
      quaternion[2] = (matrix[1] - matrix[4]) / w4;
    }
  }

  /**
   * The quaternion is read as x, y, z, w, and only a unit quaternion yields a pure rotation.
   * Translation is reset to 0, and arrays not of length 16 are left untouched.
   */
  public static final void matrixFromQuaternion(final float[] matrix, final float[] quaternion) {
    if (matrix.length == 16) {
      // -------------------
      // first column
      // -------------------
      matrix[0] = 1f - 2f * (quaternion[1] * quaternion[1] + quaternion[2] * quaternion[2]);
      matrix[1] = 2f * (quaternion[0] * quaternion[1] + quaternion[2] * quaternion[3]);
      matrix[2] = 2f * (quaternion[0] * quaternion[2] - quaternion[1] * quaternion[3]);

      // -------------------
      // second column
      // -------------------
      matrix[4] = 2f * (quaternion[0] * quaternion[1] - quaternion[2] * quaternion[3]);
      matrix[5] = 1f - 2f * (quaternion[0] * quaternion[0] + quaternion[2] * quaternion[2]);
      matrix[6] = 2f * (quaternion[2] * quaternion[1] + quaternion[0] * quaternion[3]);

      // -------------------
      // third column
      // -------------------
      matrix[8] = 2f * (quaternion[0] * quaternion[2] + quaternion[1] * quaternion[3]);
      matrix[9] = 2f * (quaternion[1] * quaternion[2] - quaternion[0] * quaternion[3]);
      matrix[10] = 1f - 2f * (quaternion[0] * quaternion[0] + quaternion[1] * quaternion[1]);

      // -------------------
      // fill the rest of the values;
      // -------------------
      matrix[3] = matrix[7] = matrix[11] = matrix[12] = matrix[13] = matrix[14] = 0f;
      matrix[15] = 1f;
    }
  }

  public static final void matrixIdentity(final float[] matrix) {
    Matrix.setIdentityM(matrix, 0);
  }

  public static final void matrixScale(final float[] matrix, final float x, final float y, final float z) {
    Matrix.scaleM(matrix, 0, x, y, z);
  }

  public static final void matrixTranslate(final float[] matrix, final float x, final float y, final float z) {
    Matrix.translateM(matrix, 0, x, y, z);
  }

  /**
   * p is projected onto the line as s1 + b·v with b = (w·v)/(v·v). A projection at or before s1
   * returns Float.MAX_VALUE; one at or past s2 returns the distance to s2. For example, s1
   * (0,0,0), s2 (2,0,0) and p (1,1,0) give b = 0.5, foot (1,0,0) and distance 1.
   */
  public static final float distPointToSegment(final float[] p, final float[] s1, final float[] s2) {
    final float[] v = new float[3];
    final float[] w = new float[3];

    vectorSubstract(s2, s1, v);
    vectorSubstract(p, s1, w);

    final float c1 = vectorDotProduct(w, v);

    if (c1 <= 0.0f) {
      return Float.MAX_VALUE;
    }

    final float c2 = vectorDotProduct(v, v);

    if (c2 <= c1) {
      return vectorDistance(p, s2);
    }

    final float b = c1 / c2;
    final float[] pb = new float[3];
    vectorMultiply(v, b, pb);
    vectorAdd(pb, s1, pb);
    return vectorDistance(p, pb);
  }

  /**
   * Möller–Trumbore test of segment p1→p2 against the triangle. D is not normalised, so t[0] is
   * the fraction from p1 (0) to p2 (1) and may fall outside that range. t[0] is written only when
   * the method returns true.
   */
  public static final boolean rayTriangleIntersect(final float[] p1, final float[] p2, final float[] v0,
      final float[] v1, final float[] v2, final float[] t) {
    final float[] D = new float[3];
    final float[] e1 = new float[3];
    final float[] e2 = new float[3];
    final float[] P = new float[3];
    final float[] T = new float[3];
    final float[] Q = new float[3];

    vectorSubstract(p2, p1, D);

    vectorSubstract(v1, v0, e1);
    vectorSubstract(v2, v0, e2);

    vectorCrossProduct(D, e2, P);

    final double det = (double) e1[X] * P[X] + (double) e1[Y] * P[Y] + (double) e1[Z] * P[Z];
    // A zero determinant means the segment is parallel to the plane. The hit is inside only if the
    // barycentric u and v satisfy u ≥ 0, v ≥ 0 and u + v ≤ 1.
    if (det == 0.0) {
      return false;
    }
    final double invDet = 1.0 / det;
    vectorSubstract(p1, v0, T);
    final double u = ((double) T[0] * P[0] + (double) T[1] * P[1] + (double) T[2] * P[2]) * invDet;
    if ((u < 0) || (u > 1)) {
      return false;
    }

    vectorCrossProduct(T, e1, Q);
    final double v = ((double) D[0] * Q[0] + (double) D[1] * Q[1] + (double) D[2] * Q[2]) * invDet;
    if ((v < 0) || (u + v) > 1) {
      return false;
    }

    t[0] = (float) (((double) e2[0] * Q[0] + (double) e2[1] * Q[1] + (double) e2[2] * Q[2]) * invDet);

    return true;
  }

  /**
   * The four points form triangles (0,1,2) and (1,2,3), so 1–2 is the shared diagonal and 0 and 3
   * are opposite corners. Returns the smallest hit fraction strictly between 0 and 1, or -1 if
   * there is none.
   */
  public static final float rayIntersectsPlane(final float[] near, final float[] far, final float[][] planePoints) {
    final float[] t = new float[1];
    float d = Float.MAX_VALUE;

    final int[] indices = new int[] { 0, 1, 2, 1, 2, 3 };

    for (int i = 0; i < 2; i++) {
      final int index1 = indices[i * 3];
      final int index2 = indices[i * 3 + 1];
      final int index3 = indices[i * 3 + 2];

      if (rayTriangleIntersect(near, far, planePoints[index1], planePoints[index2], planePoints[index3], t)
          && t[0] > 0 && t[0] < 1) {
        if (t[0] < d) {
          d = t[0];
        }
      }
    }

    return d < Float.MAX_VALUE ? d : -1;
  }

  /**
   * Each element is blended linearly: 0 gives a, 1 gives b, and 0.25 gives 0.75·a + 0.25·b.
   */
  public static final void matrixInterpolate(final float[] result, final float[] a, final float[] b, final float value) {
    for (int i = 0; i < 16; i++) {
      result[i] = a[i] * (1f - value) + b[i] * value;
    }
  }

  /**
   * x and y are mapped to -1..1 within the viewport (viewport 0,0,800,600 with winx 400 gives 0),
   * and z is mapped from 0..1 to -1..1. The point is then multiplied by the inverse of proj ×
   * model and divided by w.
   */
  public static boolean gluUnProject(float winx, float winy, float winz, final float[] model, final int offsetM,
      final float[] proj, final int offsetP, final int[] viewport, final int offsetV, final float[] xyz,
      final int offset) {

    _tempGluUnProjectData[_temp_in + 0] = (winx - viewport[offsetV + X]) * 2 / viewport[offsetV + 2] - 1;
    _tempGluUnProjectData[_temp_in + 1] = (winy - viewport[offsetV + Y]) * 2 / viewport[offsetV + 3] - 1;
    _tempGluUnProjectData[_temp_in + 2] = 2 * winz - 1.0f;
    _tempGluUnProjectData[_temp_in + 3] = 1.0f;

    Matrix.multiplyMM(_tempGluUnProjectData, _temp_A, proj, offsetP, model, offsetM);
    Matrix.invertM(_tempGluUnProjectData, _temp_m, _tempGluUnProjectData, _temp_A);

    Matrix.multiplyMV(_tempGluUnProjectData, _temp_out, _tempGluUnProjectData, _temp_m, _tempGluUnProjectData,
        _temp_in);

    // With w = 0, xyz is left unchanged and false is returned.
    if (_tempGluUnProjectData[_temp_out + W] == 0.0f) {
      return false;
    }

    xyz[offset + 0] = _tempGluUnProjectData[_temp_out + X] / _tempGluUnProjectData[_temp_out + W];
    xyz[offset + 1] = _tempGluUnProjectData[_temp_out + Y] / _tempGluUnProjectData[_temp_out + W];
    xyz[offset + 2] = _tempGluUnProjectData[_temp_out + Z] / _tempGluUnProjectData[_temp_out + W];

    return true;
  }
}

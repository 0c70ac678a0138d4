/*
 * Static quaternion helpers on four-element arrays, scalar first, in float and double versions.
 * Results go into arrays supplied by the caller. slerp builds on normalize, and inverse builds on
 * conjugate and sqNorm.
 */
package com.pelvalia.util;

public class Quaternion {

	/**
	 * Hamilton product q·r; all four terms are computed before any is stored, so s may be the same
	 * array as q or r.
	 */
	public static void multiply(double[] q, double[] r, double[] s) {
		double s0 = q[0]*r[0] - q[1]*r[1] - q[2]*r[2] - q[3]*r[3];
		double s1 = q[0]*r[1] + q[1]*r[0] + q[2]*r[3] - q[3]*r[2];
		double s2 = q[0]*r[2] - q[1]*r[3] + q[2]*r[0] + q[3]*r[1];
		double s3 = q[0]*r[3] + q[1]*r[2] - q[2]*r[1] + q[3]*r[0];
		s[0] = s0;
		s[1] = s1;
		s[2] = s2;
		s[3] = s3;
	}

	public static void multiply(float[] q, float[] r, float[] s) {
		float s0 = q[0]*r[0] - q[1]*r[1] - q[2]*r[2] - q[3]*r[3];
		float s1 = q[0]*r[1] + q[1]*r[0] + q[2]*r[3] - q[3]*r[2];
		float s2 = q[0]*r[2] - q[1]*r[3] + q[2]*r[0] + q[3]*r[1];
		float s3 = q[0]*r[3] + q[1]*r[2] - q[2]*r[1] + q[3]*r[0];
		s[0] = s0;
		s[1] = s1;
		s[2] = s2;
		s[3] = s3;
	}

	public static boolean normalize(double[] q) {
		double mag = Math.sqrt(Quaternion.sqNorm(q));
		// mag != mag is true only for NaN; a NaN or near-zero magnitude returns false and leaves q
		// unchanged.
		if (mag != mag || (mag < 0.0001 && mag > -0.0001))
			return false;
		else {
			q[0] /= mag;
			q[1] /= mag;
			q[2] /= mag;
			q[3] /= mag;
		}
		return true;
	}

	public static boolean normalize(float[] q) {
		float mag = (float) Math.sqrt(Quaternion.sqNorm(q));
		if (mag != mag || (mag < 0.0001f && mag > -0.0001f))
			return false;
		else {
			q[0] /= mag;
			q[1] /= mag;
			q[2] /= mag;
			q[3] /= mag;
		}
		return true;
	}

	public static float sqNorm(float[] q) {
		return (q[0]*q[0]) + (q[1]*q[1]) + (q[2]*q[2]) + (q[3]*q[3]);
	}

	public static double sqNorm(double[] q) {
		return (q[0]*q[0]) + (q[1]*q[1]) + (q[2]*q[2]) + (q[3]*q[3]);
	} 

	public static void conjugate(float[] q, float[] r) {
		r[0] = q[0];
		r[1] = - q[1];
		r[2] = - q[2];
		r[3] = - q[3];
	}

	public static void conjugate(double[] q, double[] r) {
		r[0] = q[0];
		r[1] = - q[1];
		r[2] = - q[2];
		r[3] = - q[3];
	}

	public static void inverse(float[] q, float[] r) {
		conjugate(q, r);
		// Dividing the conjugate by the squared norm gives the inverse; a zero quaternion yields
		// NaN components.
		float n = Quaternion.sqNorm(q);
		r[0] /= n;
		r[1] /= n;
		r[2] /= n;
		r[3] /= n;
	}

	public static void inverse(double[] q, double[] r) {
		conjugate(q, r);
		double n = Quaternion.sqNorm(q);
		r[0] /= n;
		r[1] /= n;
		r[2] /= n;
		r[3] /= n;
	}

	/**
	 * Negates q, not r, when their 4D dot product is negative, so both lie on the same side.
	 */
	public static void canonicalizeSign(float[] q, float[] r) {
		float dotprod = (q[0]*r[0]) + (q[1]*r[1]) + (q[2]*r[2]) + (q[3]*r[3]);
		if (dotprod < 0) {
			q[0] = -q[0];
			q[1] = -q[1];
			q[2] = -q[2];
			q[3] = -q[3];
		}
	}

	public static void slerp(float[] from, float[] to, float blend, float[] result) {
		float dot = from[0] * to[0] + from[1] * to[1] + from[2] * to[2] + from[3] * to[3];

		// Nearly parallel quaternions fall back to linear interpolation
		float DOT_THRESHOLD = 0.9995f;
		// Above 0.9995 the arc is so short that a normalized linear blend is used, which avoids
		// normalizing a nearly zero t.
		if (dot > DOT_THRESHOLD) {
			for (int i=0; i<4; i++) {
				result[i] = from[i] + blend * (to[i] - from[i]);
			}
			Quaternion.normalize(result);
			return;
		}

		// Clamping keeps acos defined when rounding pushes dot slightly below -1.
		if (dot < -1.0f) {
			dot = -1.0f;
		}
		else if (dot > 1.0f) {
			dot = 1.0f;
		}
		float theta_0 = (float)Math.acos(dot);
		float theta = theta_0*blend;

		// t is orthogonal to from, in the plane of from and to
		float[] t = new float[4];
		for (int i=0; i<4; i++) {
			t[i] = to[i] - from[i] * dot;
		}
		Quaternion.normalize(t);

		// With unit inputs, from and t are orthonormal, so this rotates from towards to by theta.
		// Example: from (1,0,0,0), to (0,1,0,0) and blend 0.5 give dot 0, theta π/4 and result
		// (0.707, 0.707, 0, 0).
		for (int i=0; i<4; i++) {
			result[i] = from[i] * (float)Math.cos(theta) + t[i] * (float)Math.sin(theta);
		}
	}

}

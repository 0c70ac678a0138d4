/*
 * Models a box given by eight corners and finds where a ray first meets it. setPoints derives the
 * centre as the mean of the corners, three unit axes running from corner 0 to corners 1, 2 and 4,
 * and the half-lengths along those axes. nearestRayIntersection moves the ray into that frame and
 * clips it against the three slabs with clipTest.
 */
package com.pelvalia.util;

public class OrientedBoundingBox {

	private float[][] points;
	private float[] center;
	private float[][] axis;
	private float[] extents;

	/**
	 * Corners 1, 2 and 4 must be the edge neighbours of corner 0; the given array is kept, not
	 * copied.
	 */
	public OrientedBoundingBox(float[][] points2) {
		if (points2.length != 8) {
			throw new RuntimeException("OrientedBoundingBox: incorrect nr of points");
		}
		points = points2;
		setPoints();
	}

	public OrientedBoundingBox (float[] minPoint, float[] maxPoint) {
		// Each corner index takes max on the axes whose bits are set: bit 0 is x, bit 1 is z and
		// bit 2 is y. This makes corners 1, 2 and 4 the neighbours of corner 0.
		points = new float[8][3];

		points[0][0] = minPoint[0];
		points[0][1] = minPoint[1];
		points[0][2] = minPoint[2];
		
		points[1][0] = maxPoint[0];
		points[1][1] = minPoint[1];
		points[1][2] = minPoint[2];
		
		points[2][0] = minPoint[0];
		points[2][1] = minPoint[1];
		points[2][2] = maxPoint[2];
		
		points[3][0] = maxPoint[0];
		points[3][1] = minPoint[1];
		points[3][2] = maxPoint[2];
		
		points[4][0] = minPoint[0];
		points[4][1] = maxPoint[1];
		points[4][2] = minPoint[2];
		
		points[5][0] = maxPoint[0];
		points[5][1] = maxPoint[1];
		points[5][2] = minPoint[2];
		
		points[6][0] = minPoint[0];
		points[6][1] = maxPoint[1];
		points[6][2] = maxPoint[2];
		
		
		points[7][0] = maxPoint[0];
		points[7][1] = maxPoint[1];
		points[7][2] = maxPoint[2];
		setPoints();
		
	}

	private void setPoints() {
		center = new float[3];
		for (int i = 0; i < 8; i++) {
			center[0] += points[i][0];
			center[1] += points[i][1];
			center[2] += points[i][2];
		}
		center[0] /= 8;
		center[1] /= 8;
		center[2] /= 8;

		axis = new float[3][3];
		MathUtil.vectorSubstract(points[1], points[0], axis[0]);
		MathUtil.vectorSubstract(points[2], points[0], axis[1]);
		MathUtil.vectorSubstract(points[4], points[0], axis[2]);

		MathUtil.vectorNormalize(axis[0]);
		MathUtil.vectorNormalize(axis[1]);
		MathUtil.vectorNormalize(axis[2]);

		extents = new float[3];

		float[] temp = new float[3];
		MathUtil.vectorSubstract(points[1], points[0], temp);
		extents[0] = MathUtil.vectorLength(temp) / 2;

		MathUtil.vectorSubstract(points[2], points[0], temp);
		extents[1] = MathUtil.vectorLength(temp) / 2;

		MathUtil.vectorSubstract(points[4], points[0], temp);
		extents[2] = MathUtil.vectorLength(temp) / 2;
	}

	public float nearestRayIntersection(float[] orig, float[] dir) {
		// t holds the entry and exit parameters, starting at the ray origin and with no exit
		// limit; results are measured in multiples of dir's length.
		float[] t = { 0, Float.MAX_VALUE };
		float[] temp = new float[3];

		MathUtil.vectorSubstract(orig, center, temp);

		float[] rayOrig = { MathUtil.vectorDotProduct(temp, axis[0]),
				MathUtil.vectorDotProduct(temp, axis[1]), MathUtil.vectorDotProduct(temp, axis[2]) };
		float[] rayDir = { MathUtil.vectorDotProduct(dir, axis[0]),
				MathUtil.vectorDotProduct(dir, axis[1]), MathUtil.vectorDotProduct(dir, axis[2]) };

		if (clipTest(rayDir[0], -rayOrig[0] - extents[0], t)
				&& clipTest(-rayDir[0], rayOrig[0] - extents[0], t)
				&& clipTest(rayDir[1], -rayOrig[1] - extents[1], t)
				&& clipTest(-rayDir[1], rayOrig[1] - extents[1], t)
				&& clipTest(rayDir[2], -rayOrig[2] - extents[2], t)
				&& clipTest(-rayDir[2], rayOrig[2] - extents[2], t)) {
			// An origin inside the box leaves entry at 0, so the exit is returned; -1 means a
			// miss.
			if (t[0] != 0) {
				return t[0];
			} else if (t[1] != Float.MAX_VALUE) {
				return t[1];
			}
		}
		return -1;
	}

	/**
	 * Each call handles one slab side. If denom > 0, numer/denom is a lower bound that may raise
	 * t[0]; if denom < 0, it is an upper bound that may lower t[1]; bounds that cross reject the
	 * ray. Example: local origin x=-5, direction x=1 and extent 1 give entry 4 and exit 6. A
	 * parallel ray (denom 0) passes only when numer ≤ 0.
	 */
	private boolean clipTest (float denom, float numer, float[] t) {
		if (denom > 0) {
			if (numer > t[1] * denom) {
				return false;
			}
			if (numer > t[0] * denom) {
				t[0] = numer / denom;
			}
		} else if (denom < 0) {
			if (numer > t[0] * denom) {
				return false;
			}
			if (numer > t[1] * denom) {
				t[1] = numer / denom;
			}
		} else {
			if (!(numer <= 0)) {
				return false;
			}
		}
		return true;
	}
	
}

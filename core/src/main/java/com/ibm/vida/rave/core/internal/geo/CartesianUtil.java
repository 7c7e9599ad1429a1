package com.ibm.vida.rave.core.internal.geo;

/**
 * Vector helpers for points of the unit sphere in cartesian coordinates [x, y, z].
 */
public final class CartesianUtil {

	private CartesianUtil() {}

	/**
	 * @param spherical [λ, φ] in radians
	 */
	public static double[] cartesian(double[] spherical) {
		// Example: [0, 0] gives [1, 0, 0], and φ = π/2 gives about [0, 0, 1].
		double λ = spherical[0], φ = spherical[1], cosφ = Math.cos(φ);
		return new double[] { cosφ * Math.cos(λ), cosφ * Math.sin(λ), Math.sin(φ) };
	}

	public static double cartesianDot(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	public static double[] cartesianCross(double[] a, double[] b) {
		return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
	}

	/** Adds b to a, in place. */
	public static void cartesianAdd(double[] a, double[] b) {
		a[0] += b[0];
		a[1] += b[1];
		a[2] += b[2];
	}

	public static double[] cartesianScale(double[] vector, double k) {
		return new double[] { vector[0] * k, vector[1] * k, vector[2] * k };
	}

	/** Scales d to unit length, in place. */
	public static void cartesianNormalize(double[] d) {
		// A zero vector gives l = 0 and leaves NaN in every component.
		double l = Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
		d[0] /= l;
		d[1] /= l;
		d[2] /= l;
	}

}

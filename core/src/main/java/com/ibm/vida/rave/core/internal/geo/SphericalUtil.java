package com.ibm.vida.rave.core.internal.geo;

import com.ibm.vida.rave.core.internal.math.Trigonometry;

public final class SphericalUtil {

	private SphericalUtil() {}

	/**
	 * @param cartesian a point [x, y, z] of the unit sphere
	 * @return [λ, φ] in radians
	 */
	public static double[] spherical(double[] cartesian) {
		// atan2 gives λ in [-π, π].
		return new double[] { Math.atan2(cartesian[1], cartesian[0]), Trigonometry.asin(cartesian[2]) };
	}

	public static boolean sphericalEqual(double[] a, double[] b) {
		// Each component is compared within ε, with no wrapping. Longitudes -π and π therefore
		// compare unequal.
		return Math.abs(a[0] - b[0]) < Trigonometry.ε && Math.abs(a[1] - b[1]) < Trigonometry.ε;
	}

	/**
	 * The great-arc distance between two positions [longitude, latitude] in degrees.
	 * 
	 * @return the distance in radians
	 */
	public static double calculateDistance(double[] a, double[] b) {
		// Inputs are in degrees. (0°, 0°) to (0°, 90°) gives π/2.
		double Δλ = (b[0] - a[0]) * Trigonometry.radians, φ0 = a[1] * Trigonometry.radians, φ1 = b[1] * Trigonometry.radians,
				sinΔλ = Math.sin(Δλ), cosΔλ = Math.cos(Δλ),
				sinφ0 = Math.sin(φ0), cosφ0 = Math.cos(φ0),
				sinφ1 = Math.sin(φ1), cosφ1 = Math.cos(φ1),
				x = cosφ1 * sinΔλ, y = cosφ0 * sinφ1 - sinφ0 * cosφ1 * cosΔλ;
		return Math.atan2(Math.sqrt(x * x + y * y), sinφ0 * sinφ1 + cosφ0 * cosφ1 * cosΔλ);
	}

}

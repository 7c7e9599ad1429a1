package com.ibm.vida.rave.core.internal.math;

import com.ibm.vida.rave.core.collections.ArrayEx;

/**
 * 
 * A collection of static trigometic helper functions
 * @private
 */
public final class Trigonometry {
	
	/**
	 * The constant Pi
	 */
	public final static double π = Math.PI;
	/**
	 * The constant 2*Pi
	 */
	public final static double τ = 2*π;
	/**
	 * The constant Pi/2
	 */
	public final static double halfπ = π/2;
	/**
	 * A constant approximation of zero for calculations
	 */
	public final static double ε = 1e-6;
	/**
	 * A constant approximation of zero for calculations. Should be less than half {@link #ε}
	 */
	public final static double ε2 = 1e-12;
	
	/**
	 * Factor to convert degrees to radians
	 */
	public final static double radians = π / 180;
	/**
	 * Factor to convert radians to degrees
	 */
	public final static double degrees = 180 / π;
	/**
	 * Antimeridian cutoff
	 */
	public final static double  τε = 6.283184307179586;
	
	private Trigonometry() {
		
	}

	/**
	 * Return the sign of the input x.
	 * @param x a number
	 * @return -1 if x < 0; +1 if x > 0; otherwise zero (0).
	 */
	public static int sgn(double x) {
		// NaN fails both comparisons, so it yields 0, as do both signed zeros.
		return x>0 ? 1 : (x<0 ? -1 : 0);
	}
	
	/**
	 * Calculate the cross product of three points.  The result is twice the signed area of the 
	 * triangle defined by the three points. 
	 * @param a the coordinates of the first point
	 * @param b the coordinates of the second point
	 * @param c the coordinates of the third point
	 * @return Twice the signed area of the triangle
	 */
	public static double cross2d(ArrayEx<Double> a, ArrayEx<Double> b, ArrayEx<Double> c) {
		// Positive when a, b, c turn counter-clockwise in a y-up frame, zero when collinear. For
		// example, (0,0), (1,0), (0,1) gives 1*1 - 0*0 = 1.
		return  (b.get(0)-a.get(0)) * (c.get(1)-a.get(1)) - 
				(b.get(1)-a.get(1)) * (c.get(0)-a.get(0));
	}

	/**
	 * Returns the inverse (arc) cosine (angle) of the input. Inputs greater
	 * than 1 return 0 and inputs less than -1 return Pi.
	 * 
	 * @param x
	 *            a real number
	 * @return the angle
	 */
	public static double acos(double x) {
		// Inputs pushed just past ±1 by rounding would make Math.acos return NaN; clamping avoids
		// that. NaN input still gives NaN.
		return x > 1 ? 0 : x < -1 ? π : Math.acos(x);
	}

	/**
	 * Returns the inverse (arc) sin (angle) of the input. Inputs greater
	 * than 1 return Pi/2 and inputs less than -1 return -Pi/2.

	 * @param x
	 *            a real number
	 * @return the angle
	 */
	public static double asin(double x) {
		// Same clamping as acos, since Math.asin returns NaN outside [-1, 1].
		return x > 1 ? halfπ : x < -1 ? -halfπ : Math.asin(x);
	}
	/**
	 * Calculate the hyperbolic sin of the supplied argument.
	 * @param x The number to calculate the hyperbolic sin of
	 * @return The hyperbolic sin
	 */
	
	public static double sinh(double x) {
		double _x = x;
		// _x is reused to hold e^x, so this is (e^x - e^-x)/2. Large |x| gives an infinity of the
		// same sign.
		return ((_x = Math.exp(_x)) - 1 / _x) / 2;
	}
	/**
	 * Calculate the hyperbolic cos of the supplied argument.
	 * @param x The number to calculate the hyperbolic cos of
	 * @return The hyperbolic cos
	 */
	public static double cosh(double x) {
		double _x = x;
		// (e^x + e^-x)/2, always at least 1; large |x| gives positive infinity.
		return ((_x = Math.exp(_x)) + 1 / _x) / 2;
	}
	/**
	 * Calculate the hyperbolic tan of the supplied argument.
	 * @param x The number to calculate the hyperbolic tan of
	 * @return The hyperbolic tan.
	 */

	public static double tanh(double x) {
		double _x = x;
		// (e^2x - 1)/(e^2x + 1), which needs one exp call instead of two.
		return ((_x = Math.exp(2 * _x)) - 1) / (_x + 1);
	}
	
	/**
	 * The haversine of the angle x.
	 * 
	 * @param x angle in radians
	 * @return A number between 0 (angle is zero) and 1 (angle is Pi)
	 */
	public static double haversin(double x) {
		 double _x=x;
		// sin²(x/2), equal to (1 - cos x)/2. For example, x = π gives 1*1 = 1.
		return (_x = Math.sin(_x/ 2)) * _x;
	}
	
	/**
	 * Inverse sinc function: x/sin(x)
	 * 
	 * @param x
	 *            radians
	 * @return x/sin(x), or 1 if x is zero
	 */
	public static double sinci(double x) {
		// 0/sin(0) would be NaN, so zero returns the limit value 1.
		return x != 0 ? x / Math.sin(x) : 1;
	}
	
}

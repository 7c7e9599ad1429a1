package com.ibm.vida.rave.core.internal.util;

/**
 * Constants and functions of JavaScript's Math that java.lang.Math lacks or does differently.
 */
public final class MathUtil {

	/** The natural logarithm of 10. */
	public static final double LN10 = Math.log(10);

	/** The natural logarithm of 2. */
	public static final double LN2 = Math.log(2);

	private MathUtil() {
	}

	/**
	 * Rounds like JavaScript's Math.round: halves go up (towards positive infinity), NaN and infinities
	 * stay as they are.
	 */
	public static double round(final double x) {
		if (Double.isNaN(x) || Double.isInfinite(x)) {
			return x;
		}
		final double floor = Math.floor(x);
		// Halves round up. For example, -2.5 has floor -3 and remainder 0.5, so it gives -2, and
		// 2.5 gives 3.
		return x - floor >= 0.5 ? floor + 1 : floor;
	}
}

package com.ibm.vida.rave.core.internal.format;

import com.ibm.vida.rave.core.internal.util.MathUtil;

/**
 * Number of decimal places needed to show a value with a number of significant digits.
 */
public final class Precision {

	private Precision() {
	}

	/**
	 * @param x a value
	 * @param p a number of significant digits
	 * @return the number of decimal places that keep <code>p</code> significant digits of
	 *         <code>x</code> (negative when digits left of the decimal point are to be dropped)
	 */
	public static double precision(double x, int p) {
		// Example: x = 1234 and p = 3 give 3 - ceil(3.09) = -1. Zero and NaN count as a single
		// digit, giving p - 1.
		return p - (x != 0 && !Double.isNaN(x) ? Math.ceil(Math.log(x) / MathUtil.LN10) : 1);
	}
}

package com.ibm.vida.rave.core.format;

import com.ibm.vida.rave.core.internal.util.MathUtil;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

public final class Round {

	/**
	 * In case the numeric value has floating point arithmetic precision issues
	 * this function must be used to obtain an approximate number with a certain
	 * amount of decimal precision. A decimal precision of 0 rounds to an integer.
	 * @param n Input number
	 * @param max A decimal precision
	 */
	public static final double round (double n, double max) {
		if (ObjectConverter.toBoolean(max)) {
			max = Math.pow(10, max);
			return MathUtil.round(n * max) / max;
		} else {
			return MathUtil.round(n);
		}
	}

}

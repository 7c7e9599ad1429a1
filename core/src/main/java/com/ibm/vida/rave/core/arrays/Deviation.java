package com.ibm.vida.rave.core.arrays;

import com.ibm.vida.rave.core.selector.ValueFunction;

/**
 * d3.deviation: the standard deviation (square root of the unbiased variance) of the numeric values.
 */
public class Deviation {

	private Deviation() {}

	/** @return the standard deviation, or null when there are fewer than two numeric values */
	public static Number deviation(final Object[] array) {
		return sqrt(Variance.variance(array));
	}

	/** @return the standard deviation of the function over the elements, or null when there are fewer than two numeric values */
	public static Number deviation(final Object[] array, final ValueFunction<? super Object[], ? extends Number> valueFunction) {
		return sqrt(Variance.variance(array, valueFunction));
	}

	private static Number sqrt(final Number variance) {
		// A null variance, for fewer than two values, passes through as null; a variance of 4
		// gives 2.0.
		return variance == null ? null : Double.valueOf(Math.sqrt(variance.doubleValue()));
	}
}

package com.ibm.vida.rave.core.arrays;

import com.ibm.vida.rave.core.internal.math.NumberUtil;
import com.ibm.vida.rave.core.selector.ValueFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * d3.median: the median of the numeric values, ignoring null and NaN.
 */
public class Median {

	private Median() {}

	/** @return the median, or null when there is no numeric value */
	public static Number median(final Object[] array) {
		return median(array, null);
	}

	/** @return the median of the function over the elements, or null when there is no numeric value */
	public static Number median(final Object[] array, final ValueFunction<? super Object[], ? extends Object> valueFunction) {
		final List<Double> numbers = new ArrayList<Double>();
		for (int i = 0; i < array.length; i++) {
			// Only numeric values are kept, so the quantile sees no NaN.
			final double a = NumberUtil.toNumber(valueFunction == null ? array[i] : valueFunction.getValue(array, array[i], i, -1));
			if (!Double.isNaN(a)) {
				numbers.add(a);
			}
		}
		// Quantile returns NaN on an empty list; null is returned instead. [3, 1, 2] gives 2, and
		// [1, 2, 3, 4] gives 2.5.
		return numbers.isEmpty() ? null : Quantile.quantile(numbers, .5);
	}
}
